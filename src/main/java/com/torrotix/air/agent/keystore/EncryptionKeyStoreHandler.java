/*
 * Manages a JCEKS keystore of secret keys, and uses the store password for the keys it creates and
 * reads. setupKeyStore creates the store and an AES key under the configured alias when either is
 * missing. testKeyStore only checks, without creating anything. retrieveAliasToSecretKeyMap
 * returns all secret keys, loaded once and then cached.
 */
package com.torrotix.air.agent.keystore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;

public class EncryptionKeyStoreHandler extends KeyStoreHandler {

    private String alias;
    /**
     * Filled on the first call to retrieveAliasToSecretKeyMap and never reloaded, so keys added
     * afterwards do not appear in it.
     */
    private Map<String, SecretKey> keys = null;

    
    public EncryptionKeyStoreHandler(String path, String alias, String pass) {
        super(path, pass, "JCEKS");

        this.alias = alias;
    }

    @Override
    public void setupKeyStore() 
            throws GeneralSecurityException, IOException {
        if (!keyStoreExists()) {
            createKeyStore();
        }

        // After createKeyStore the in-memory store is already cached, so this succeeds without
        // rereading the file.
        if (!canOpenKeyStore()) {
            throw new GeneralSecurityException("Keystore exists but could not be opened!");
        }
        
        if (!canLoadKey(alias, pass.toCharArray())) {
            createSecretKey(alias, pass.toCharArray());
        }
        
        // The second check catches a key that was written but still cannot be read back with the
        // store password.
        if (!canLoadKey(alias, pass.toCharArray())) {
            throw new GeneralSecurityException("Key exists but could not be loaded!");
        }
    }

    /**
     * Tests main functions of the keystore by trying to open the keystore
     * and access the key.
     * 
     * @throws GeneralSecurityException
     * @throws IOException
     */
    public void testKeyStore() 
            throws GeneralSecurityException, IOException {
        // Each failure names the missing piece, and a missing file is reported as
        // FileNotFoundException rather than as a security error.
        if (alias == null) {
            throw new GeneralSecurityException("no key alias defined");
        }

        if (getPass() == null) {
            throw new GeneralSecurityException("no key password defined");
        }

        if (!keyStoreExists()) {
            throw new FileNotFoundException("keystore not found path=" + getKeyStoreFile().getAbsolutePath());
        }
        
        if (!canOpenKeyStore()) {
            throw new GeneralSecurityException("cannot load keystore path=" + getKeyStoreFile().getAbsolutePath());
        }
        
        if (!canLoadKey(alias, pass.toCharArray())) {
            throw new GeneralSecurityException("cannot load key: alias=" + alias);
        }
    }

    public Map<String, SecretKey> retrieveAliasToSecretKeyMap() 
            throws GeneralSecurityException, IOException {
        if (keys == null) {
            Map<String, SecretKey> loaded = new HashMap<String, SecretKey>();
            KeyStore keyStore = loadKeyStore();
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                Key key = keyStore.getKey(alias, pass.toCharArray());
                // Entries that are not secret keys, such as private keys with certificates, are
                // left out; a null from getKey is skipped too, since it is not an instance.
                if (key instanceof SecretKey) {
                    loaded.put(alias, (SecretKey) key);
                }
            }
            keys = loaded;
        }
        // Every call after the first returns the same map instance.
        return keys;
    }
}
