/*
 * Base for handlers of one password-protected keystore file. The file is read once, on first need,
 * and the loaded KeyStore is kept in memory. Later key and certificate changes edit that cached
 * object, and storeKeyStore writes all of it back over the file. The probes canOpenKeyStore and
 * canLoadKey turn any failure into false, so subclasses build their setup and checks from them,
 * while storeKeyStore and addCerts need a keystore that is already loaded or created.
 */
package com.torrotix.air.agent.keystore;

import com.torrotix.air.keytool.KeytoolHelper;
import com.torrotix.commons.util.crypto.SecureRandomHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.log4j.Logger;

public abstract class KeyStoreHandler {
    private static final Logger log = Logger.getLogger(KeyStoreHandler.class);

    /**
     * Cached store shared by every method; it is set by createKeyStore or the first loadKeyStore
     * and never cleared, so changes made to the file elsewhere are not seen.
     */
    private KeyStore keyStore;

    private String keyStoreType;

    protected File keyStoreFile;

    protected String path;

    protected String pass;

    protected KeytoolHelper keyHelper;

    
    public KeyStoreHandler(String path,
            String pass, String keyStoreType) {
        super();
        
        this.path = path;
        this.pass = pass;
        this.keyStoreType = keyStoreType;
        // Only wraps the path; no file access happens until a method needs it.
        keyStoreFile = new File(path);
        
        this.keyHelper = new KeytoolHelper();
    }
    
    public abstract void setupKeyStore() 
            throws GeneralSecurityException, IOException;
    
    protected void createKeyStore() 
            throws GeneralSecurityException, IOException {
        log.info("Creating keystore in path " + path);
        
        // The generated store becomes the cached instance and is written at once, so the file
        // exists when this returns.
        keyStore = keyHelper.generateKeyStore(keyStoreFile, keyStoreType, pass);
        
        storeKeyStore();
    }

    protected void storeKeyStore() 
            throws GeneralSecurityException, IOException {
        // Overwrites the whole file with the cached store, protected by the same password used to
        // load it.
        try (OutputStream os = new FileOutputStream(keyStoreFile.getAbsolutePath())) {
            keyStore.store(os, pass.toCharArray());
        }
    }

    /**
     * False for a directory at the path as well as for no file at all.
     */
    protected boolean keyStoreExists() {
        // check if file exists
        return keyStoreFile.isFile();
    }

    protected boolean canOpenKeyStore() {
        boolean result = false;
        
        try {
            KeyStore keyStore = loadKeyStore();
            // Once a store is cached this is true without touching the file again.
            result = keyStore != null;
        }
        catch (Throwable t) {
            result = false;
        }

        return result;
    }

    protected boolean canLoadKey(String alias, char[] password) {
        boolean result = false;
        
        try {
            KeyStore keyStore = loadKeyStore();
            Key key = getKey(keyStore, alias, password);
            // A missing alias makes getKey return null and so gives false, the same result as a
            // wrong password or an unreadable store.
            result = key != null;
        }
        catch (Throwable t) {
            result = false;
        }

        return result;
    }

    protected void createSecretKey(String alias, 
            char[] password)
            throws GeneralSecurityException, IOException {
        // Loaded first so the new key joins any entries already in the store.
        KeyStore ks = loadKeyStore();

        try {
            log.info("Creating new encryption key.");
            
            SecureRandom sr = SecureRandomHelper.getSecureRandom();
            KeyGenerator keygen = KeyGenerator.getInstance("AES");
            // Generates a 128-bit AES key seeded from SecureRandomHelper.
            keygen.init(128, sr);
            SecretKey key = keygen.generateKey();
            // The certificate chain is null, as secret key entries carry none.
            setKeyEntry(ks, alias, key, password, null);
        }
        catch (NoSuchAlgorithmException impossible) {
            // An AES KeyGenerator is required on every Java platform, so this failure is only
            // wrapped as unchecked.
            throw new RuntimeException(impossible);
        }
        
        storeKeyStore();
    }
    
    protected void addCerts(
            String alias,
            PrivateKey privKey,
            char[] password,
            Certificate[] certs)
            throws GeneralSecurityException, IOException {
        // Writes into the cached store directly, so createKeyStore or loadKeyStore must have run
        // before this.
        setKeyEntry(keyStore, alias, privKey, password, certs);
        storeKeyStore();
    }
    
    protected KeyStore loadKeyStore() 
            throws GeneralSecurityException, IOException {
        if (keyStore == null) {
            KeyStore ks;
            try {
                ks = KeyStore.getInstance(keyStoreType);
            }
            catch (KeyStoreException e) {
                // An unsupported store type is reported as an unchecked exception instead of as a
                // GeneralSecurityException.
                throw new RuntimeException(
                        "Key store type \"" + keyStoreType + "\" is not available",
                        e);
            }
    
            // Throws FileNotFoundException if the file is absent, and the finally block closes the
            // stream even when the load fails.
            InputStream in = new FileInputStream(keyStoreFile);
            try {
                ks.load(in, pass.toCharArray());
            }
            finally {
                in.close();
            }
            // Cached only after a successful load, so a failed load is tried again on the next
            // call.
            keyStore = ks;
        }
        
        return keyStore;
    }

    /**
     * Thin overridable wrapper over KeyStore.setKeyEntry, letting subclasses change how entries
     * are written.
     */
    protected void setKeyEntry(KeyStore ks, 
            String alias, Key key, 
            char[] password, Certificate[] chain)
            throws KeyStoreException {
        ks.setKeyEntry(alias, key, password, chain);
    }

    /**
     * Thin overridable wrapper over KeyStore.getKey, letting subclasses change how keys are read.
     */
    protected Key getKey(KeyStore ks, String alias, char[] password) 
            throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
        return ks.getKey(alias, password);
    }

    protected File getKeyStoreFile() {
        return keyStoreFile;
    }

    protected String getPass() {
        return pass;
    }
}
