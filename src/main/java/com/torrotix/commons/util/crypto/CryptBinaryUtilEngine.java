package com.torrotix.commons.util.crypto;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.function.Supplier;

import javax.crypto.SecretKey;

/**
 * Holds the keys of the binary encryption and runs the format over them. Encryption uses the primary
 * key; decryption finds the key by the alias stored in the data.
 */
public class CryptBinaryUtilEngine {

    public static final CryptBinaryUtilEngine INSTANCE = new CryptBinaryUtilEngine();

    private final KeyInfoDatabase keyInfos;
    private final CryptBinaryUtilCBU format;
    private volatile Supplier<SecureRandom> randomSource = SecureRandomHelper::getSecureRandom;

    public CryptBinaryUtilEngine() {
        this(new KeyInfoDatabase(), new CryptBinaryUtilCBU1());
    }

    CryptBinaryUtilEngine(KeyInfoDatabase keyInfos, CryptBinaryUtilCBU format) {
        this.keyInfos = keyInfos;
        this.format = format;
    }

    /**
     * Adds the keys whose algorithm is supported and whose alias is not taken yet.
     *
     * @return the keys that were not loaded
     */
    public Map<String, SecretKey> loadUsableKeys(Map<String, SecretKey> keys) {
        return keyInfos.loadUsableKeys(keys);
    }

    public void addKey(String alias, SecretKey key) {
        keyInfos.addKey(new KeyInfo(alias, key));
    }

    /**
     * @throws UnknownKeyException if no key with that alias has been loaded
     */
    public void setPrimaryKey(String alias) {
        keyInfos.setPrimaryKey(alias);
    }

    public String getPrimaryKeyAlias() {
        return keyInfos.getPrimaryKey().getAlias();
    }

    public void setRandomSource(Supplier<SecureRandom> randomSource) {
        randomSource.getClass();
        this.randomSource = randomSource;
    }

    private SecureRandom random() {
        SecureRandom random = randomSource.get();
        if (random == null) {
            throw new IllegalStateException("random source returned null");
        }
        return random;
    }

    public byte[] encrypt(byte[] data) {
        data.getClass();
        try {
            return format.encrypt(random(), keyInfos.getPrimaryKey(), data);
        }
        catch (GeneralSecurityException e) {
            throw new JavaCryptoException("encryption failed: " + e.getMessage(), e);
        }
    }

    public byte[] decrypt(byte[] data) {
        data.getClass();
        try {
            return format.decrypt(keyInfos, data);
        }
        catch (GeneralSecurityException e) {
            throw new JavaCryptoException("decryption failed: " + e.getMessage(), e);
        }
    }

    public boolean isEncrypted(byte[] data) {
        data.getClass();
        return format.isEncrypted(data);
    }

    /**
     * @return the data re-encrypted with the primary key, or the same array if it already uses it
     */
    public byte[] rotate(byte[] data) {
        data.getClass();
        try {
            return format.rotate(random(), keyInfos, data);
        }
        catch (GeneralSecurityException e) {
            throw new JavaCryptoException("rotation failed: " + e.getMessage(), e);
        }
    }

    public String getKeyAlias(byte[] data) {
        data.getClass();
        return format.getKeyAlias(data);
    }
}
