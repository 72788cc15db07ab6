/*
 * Holds a secret key together with its alias and the password that protects its keystore entry. It
 * can describe the key without printing the key bytes, and it can write itself into any KeyStore,
 * either under its own alias and password or under new ones.
 */
package com.torrotix.encryption.keystore;

import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.crypto.SecretKey;

public class EncryptionKey {

    private final String alias;
    private final SecretKey key;
    private final KeyPassword password;

    public EncryptionKey(String alias, SecretKey key, KeyPassword password) {
        this.alias = alias;
        // getClass() throws NullPointerException on a null argument, so a constructed instance
        // never has a null field.
        alias.getClass();

        this.key = key;
        key.getClass();

        this.password = password;
        password.getClass();
    }

    @Override
    public String toString() {
        // The length is given in bits, so a 16-byte encoded key prints as len=128.
        return String.format("key{alias=[%s] alg=[%s] len=%d}",
                getAlias(), getKey().getAlgorithm(), 8 * getKey().getEncoded().length);
    }

    public String getAlias() {
        return alias;
    }

    public SecretKey getKey() {
        return key;
    }

    public KeyPassword getPassword() {
        return password;
    }

    public void addToKeyStore(KeyStore dst) throws KeyStoreException { addToKeyStore(dst, getAlias(), getPassword()); }

    /**
     * KeyStore.setEntry overwrites any existing entry that has the same alias, and newPassword
     * becomes the protection for this one entry.
     */
    public void addToKeyStore(KeyStore dst, String newAlias, KeyPassword newPassword) throws KeyStoreException
    { dst.setEntry(newAlias, new KeyStore.SecretKeyEntry(getKey()), new KeyStore.PasswordProtection(newPassword.get())); }
}
