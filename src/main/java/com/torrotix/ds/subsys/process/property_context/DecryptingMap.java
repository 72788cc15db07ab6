/*
 * Holds string properties where some values are still stored encrypted and decrypts them lazily,
 * only when first read. The inner map holds the raw values, and encryptedKeys marks which of them
 * are still ciphertext. A read through get or an entry's getValue decrypts the value, writes the
 * plaintext back and unmarks the key, so each value is decrypted at most once. Public writes store
 * plaintext and clear the mark, while package-level methods can insert values that stay marked.
 * Iteration goes through the EntrySet wrapper, which keeps the marks in step with the inner map.
 */
package com.torrotix.ds.subsys.process.property_context;

import com.torrotix.commons.util.crypto.CryptStringUtil;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.jgit.annotations.NonNull;

/**
 * A {@code Map<String, String>} that decrypts certain keys on demand. This allows these values to only remain encrypted
 * in memory until they are needed.
 */
public class DecryptingMap extends AbstractMap<String, String> implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Raw values: ciphertext for keys listed in encryptedKeys, plaintext for all others.
     */
    private final Map<String, String> map;
    /**
     * Invariant: a key is here only while its stored value is still ciphertext; it leaves once
     * that value is decrypted, overwritten or removed.
     */
    private final Set<String> encryptedKeys;
    private final transient Decrypter decrypter;
    /**
     * Built on first call to entrySet() and reused afterwards.
     */
    private transient Set<Map.Entry<String, String>> entrySet;

    static class Decrypter {
        String decrypt(String value) throws GeneralSecurityException {
            return CryptStringUtil.decrypt(value);
        }
    }

    public DecryptingMap() {
        this(new HashMap<>(), new HashSet<>(), new Decrypter());
    }

    public DecryptingMap(DecryptingMap map) {
        // Copies the raw map and the marks but shares the decrypter, so encrypted values stay
        // encrypted in the copy and each map decrypts them on its own.
        this(map.copyInternalMap(), map.copyInternalEncryptedKeys(), map.decrypter);
    }

    DecryptingMap(Map<String, String> map, Set<String> encryptedKeys) {
        this(map, encryptedKeys, new Decrypter());
    }

    DecryptingMap(Map<String, String> map, Set<String> encryptedKeys, Decrypter decrypter) {
        this.map = map;
        Objects.requireNonNull(map);
        this.encryptedKeys = encryptedKeys;
        Objects.requireNonNull(encryptedKeys);
        this.decrypter = decrypter;
        Objects.requireNonNull(decrypter);
    }

    @Override
    public boolean equals(Object o) {
        // Comparing two instances first tries the raw fields, which avoids decryption.
        if (o instanceof DecryptingMap) {
            return equalsDecryptingMap((DecryptingMap) o);
        }

        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // AbstractMap sums the entry hashes, and each entry hash calls getValue, so hashing
        // decrypts every value still marked.
        return super.hashCode();
    }

    @Override
    public Set<Map.Entry<String, String>> entrySet() {
        Set<Map.Entry<String, String>> entrySet = this.entrySet;

        if (entrySet == null) {
            this.entrySet = entrySet = new EntrySet();
        }

        return entrySet;
    }

    @Override
    public String put(String key, String value) {
        // The old raw value may be ciphertext, so it is decrypted before being returned. For
        // example, if "a" holds ciphertext C and is marked, put("a", "x") returns decrypt(C) and
        // leaves "a" unmarked, because "x" is plaintext.
        String previous = map.put(key, value);

        if (encryptedKeys.remove(key)) {
            if (previous != null) {
                previous = decrypt(key, previous);
            }
        }

        return previous;
    }

    @Override
    public void putAll(Map<? extends String, ? extends String> m) {
        if (m instanceof DecryptingMap) {
            putAllDecryptingMap((DecryptingMap) m);
        }
        else {
            putAllMap(m);
        }
    }

    @Override
    public String remove(Object key) {
        // A key that is not a String throws ClassCastException here rather than returning null.
        String k = (String) key;
        String previous = map.remove(k);

        if (encryptedKeys.remove(k)) {
            if (previous != null) {
                previous = decrypt(k, previous);
            }
        }

        return previous;
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        /* Values aren't encrypted. */
        if (encryptedKeys.isEmpty()) {
            return map.containsValue(value);
        }

        return super.containsValue(value);
    }

    @Override
    public String get(Object key) {
        String k = (String) key;
        String val = map.get(k);

        // On the first read of a marked key, the plaintext is stored back so later reads skip
        // decryption.
        if (encryptedKeys.remove(k)) {
            val = decrypt(k, val);
            map.put(k, val);
        }

        return val;
    }

    /**
     * These return the live fields, so changes made through them bypass the marking rules.
     */
    Map<String, String> getInternalMap() {
        return map;
    }

    Set<String> getInternalEncryptedKeys() {
        return encryptedKeys;
    }

    Map<String, String> copyInternalMap() {
        return new HashMap<>(map);
    }

    Set<String> copyInternalEncryptedKeys() {
        return new HashSet<>(encryptedKeys);
    }

    /** Puts the given entry as an encrypted key/value pair. */
    void putEncryptedSecureValue(String key, String value) {
        map.put(key, value);
        encryptedKeys.add(key);
    }

    /** Puts the given entry as a decrypted key/value pair. */
    void putDecryptedValue(String key, String value) {
        map.put(key, value);
        encryptedKeys.remove(key);
    }

    void putAllSecurePropMap(SecurePropMap map) {
        // Raw values are copied still encrypted, and the secure keys are marked, so they decrypt
        // on first read.
        this.map.putAll(map.getInnerMap0());
        this.encryptedKeys.removeAll(map.getInnerMap0().keySet());
        this.encryptedKeys.addAll(map.getSecureKeys0());
    }

    private void putAllMap(Map<? extends String, ? extends String> m) {
        map.putAll(m);
        // Every key taken from m now holds plaintext.
        encryptedKeys.removeAll(m.keySet());
    }

    private void putAllDecryptingMap(DecryptingMap map) {
        this.map.putAll(map.map);
        // The order matters: clear the marks for all incoming keys, then re-mark those still
        // encrypted in the source. A key that is encrypted here but plaintext in the source
        // therefore ends up unmarked.
        this.encryptedKeys.removeAll(map.map.keySet());
        this.encryptedKeys.addAll(map.encryptedKeys);
    }

    private String decrypt(String key, String val) {
        try {
            return decrypter.decrypt(val);
        }
        catch (GeneralSecurityException e) {
            // The message names the key, never the value.
            throw new RuntimeException(String.format("Error decrypting property with key %s", key));
        }
    }

    private boolean equalsDecryptingMap(DecryptingMap rhs) {
        /* If the raw inner fields are the same, then those maps are definitely the same. */
        if (this.map.equals(rhs.map) && this.encryptedKeys.equals(rhs.encryptedKeys)) {
            return true;
        }

        // Falls back to comparing decrypted values, e.g. one map holding marked ciphertext against
        // another holding the same plaintext.
        return super.equals(rhs);
    }

    private Object writeReplace() throws ObjectStreamException {
        // Copying iterates entries through getValue, so the stream gets a plain HashMap with every
        // value decrypted, and reading it back yields a HashMap.
        return new HashMap<>(this);
    }

    /**
     * A view over the inner entry set; size and clear pass through, and clear also drops every
     * mark.
     */
    final class EntrySet extends AbstractSet<Map.Entry<String, String>> {
        @NonNull
        private final Set<Map.Entry<String, String>> wrappedEntrySet = map.entrySet();

        EntrySet() {
        }

        @Override
        public Iterator<Map.Entry<String, String>> iterator() {
            return new EntrySetIterator();
        }

        @Override
        public void clear() {
            wrappedEntrySet.clear();
            encryptedKeys.clear();
        }

        @Override
        public int size() {
            return wrappedEntrySet.size();
        }

        final class EntrySetIterator implements Iterator<Map.Entry<String, String>> {
            private final Iterator<Map.Entry<String, String>> wrappedIterator = wrappedEntrySet.iterator();
            private EntrySetEntry lastEntry;

            EntrySetIterator() {
            }

            @Override
            public boolean hasNext() {
                return wrappedIterator.hasNext();
            }

            @Override
            public Map.Entry<String, String> next() {
                // Each raw entry is wrapped so that reading its value decrypts it.
                return lastEntry = new EntrySetEntry(wrappedIterator.next());
            }

            @Override
            public void remove() {
                wrappedIterator.remove();
                assert lastEntry != null;
                // Removing the raw entry must also drop its mark, or a later put of that key could
                // be mistaken for ciphertext.
                encryptedKeys.remove(lastEntry.getKey());
                lastEntry = null;
            }
        }

        final class EntrySetEntry implements Map.Entry<String, String> {
            private final Map.Entry<String, String> wrappedEntry;

            EntrySetEntry(Map.Entry<String, String> wrappedEntry) {
                this.wrappedEntry = wrappedEntry;
            }

            @Override
            public String getKey() {
                return wrappedEntry.getKey();
            }

            @Override
            public String getValue() {
                String key = getKey();
                String val = wrappedEntry.getValue();

                // Decrypts once and writes the plaintext into the inner map through the raw entry.
                if (encryptedKeys.remove(key)) {
                    val = decrypt(key, val);
                    wrappedEntry.setValue(val);
                }

                return val;
            }

            @Override
            public String setValue(String value) {
                String key = getKey();
                // As with put, the replaced value is returned decrypted if it was still marked,
                // and the new value is treated as plaintext.
                String previous = wrappedEntry.setValue(value);

                if (encryptedKeys.remove(key)) {
                    if (previous != null) {
                        previous = decrypt(key, previous);
                    }
                }

                return previous;
            }

            @Override
            public boolean equals(Object obj) {
                if (obj == this) {
                    return true;
                }

                if (obj instanceof Map.Entry<?, ?>) {
                    if (obj instanceof EntrySetEntry) {
                        EntrySetEntry rhs = (EntrySetEntry) obj;

                        // Two wrappers over the same raw entry are equal without decrypting.
                        if (this.wrappedEntry.equals(rhs.wrappedEntry)) {
                            return true;
                        }
                    }

                    Map.Entry<?, ?> rhs = (Map.Entry<?, ?>) obj;
                    // Otherwise values are compared through getValue, which decrypts this side if
                    // it is still marked.
                    return getKey().equals(rhs.getKey()) && getValue().equals(rhs.getValue());
                }

                return false;
            }

            @Override
            public int hashCode() {
                // Uses the decrypted value, so entries holding the same plaintext hash alike
                // whether or not they were stored encrypted.
                return Objects.hashCode(getKey()) ^ Objects.hashCode(getValue());
            }
        }
    }
}
