package com.torrotix.commons.util.crypto;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKey;

/**
 * <p>This is a pure database class to handle the storing of keys.</p>
 */
class KeyInfoDatabase {

    /**
     * Keyed by the alias's UTF-8 bytes. ByteBuffer equality and hashing use the remaining bytes,
     * so a lookup buffer must start at the alias's first byte.
     */
    private final ConcurrentHashMap<ByteBuffer, KeyInfo> map;
    /**
     * Volatile because getPrimaryKey reads it without locking.
     */
    private volatile KeyInfo primaryKey;

    public KeyInfoDatabase() {
        map = new ConcurrentHashMap<>();
    }

    /**
     * This supports lookups for encode operations. The key must already be present in this database.
     * This intentionally only takes an alias.
     * @param alias the non-null alias of the primary key to use
     * @throws UnknownKeyException if the key does not exist
     */
    public void setPrimaryKey(String alias) {
        alias.getClass();
        // An unknown alias throws UnknownKeyException before assignment, leaving the previous
        // primary key in place.
        primaryKey = get(ByteBuffer.wrap(alias.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     *
     * @return the active primary key
     * @throws PrimaryKeyNotSetException when no primary key has been set
     */
    public KeyInfo getPrimaryKey() {
        // Read once into a local so that the null check and the return see the same value.
        final KeyInfo pk = primaryKey;
        if (pk == null) {
            throw new PrimaryKeyNotSetException("primary key not set");
        }
        return pk;
    }

    /**
     * @param keyInfo the non-null key info
     * @throws KeyAlreadyPresentException if the key alias is already taken
     */
    public void addKey(KeyInfo keyInfo) {
        if (!addKeyIfNotPresent(keyInfo)) {
            throw new KeyAlreadyPresentException("key already present");
        }
    }

    /**
     * @param keyInfo key info
     * @return true if the key was added; false if the alias was already present
     * @throws BadKeyAlgorithmException if the key algorithm is not supported
     */
    private synchronized boolean addKeyIfNotPresent(KeyInfo keyInfo) {
        // The algorithm is checked before insertion. putIfAbsent keeps the first key for an alias,
        // so an existing entry is never overwritten.
        final String algo = keyInfo.getKeyAlgorithm();
        if (!isKeyAlgorithmSupported(algo)) {
            throw new BadKeyAlgorithmException("unsupported key algorithm: " + algo);
        }
        return map.putIfAbsent(keyInfo.getAliasBuf(), keyInfo) == null;
    }

    /**
     * <p>This attempts to add all usable keys (algorithm must be supported but not all aliases) in the input keys map.
     * Only keys which could not be added will be returned.</p>
     *
     * @param keys a mapping of key aliases and keys
     * @return any keys which could not be loaded (any keys with non-supported key algorithms or pre-existing aliases)
     */
    public synchronized Map<String, SecretKey> loadUsableKeys(Map<String, SecretKey> keys) {
        final Map<String, SecretKey> ignored = new HashMap<>();
        keys.forEach((alias, key)-> {
            // The algorithm is tested first so that unsupported keys are collected instead of
            // throwing. An empty alias or null key still throws out of the loop, and keys added
            // before it stay loaded.
            if (!isKeyAlgorithmSupported(key.getAlgorithm()) || !addKeyIfNotPresent(new KeyInfo(alias, key))) {
                ignored.put(alias, key);
            }
        });
        return ignored;
    }

    /**
     * @param keyAlgorithm the key algorithm to inspect
     * @return true if and only if the key algorithm is supported by the KeyInfoDatabase
     */
    public boolean isKeyAlgorithmSupported(String keyAlgorithm) {
        keyAlgorithm.getClass();
        // Only the exact, case-sensitive name "AES" is accepted. A null name throws
        // NullPointerException.
        return "AES".equals(keyAlgorithm);
    }

    /**
     * @param alias the alias to search for
     * @return the KeyInfo for the alias
     * @throws UnknownKeyException if the key alias has no key mapping
     */
    public KeyInfo get(ByteBuffer alias) {
        // Never returns null: a null alias throws NullPointerException, and a missing alias throws
        // UnknownKeyException.
        alias.getClass();

        KeyInfo ki = map.get(alias);
        if (ki == null) {
            String aliasStr = toString(alias);
            throw new UnknownKeyException("unknown key: " + aliasStr, aliasStr);
        }

        return ki;
    }

    /**
     *
     * @param buf
     * @return the buffer's remaining bytes decoded as UTF-8, without changing the buffer's position
     */
    private String toString(ByteBuffer buf) {
        // Decoding a duplicate leaves the caller's buffer position untouched.
        final ByteBuffer copy = buf.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        final CharBuffer charBuf = StandardCharsets.UTF_8.decode(copy);
        return charBuf.toString();
    }
}
