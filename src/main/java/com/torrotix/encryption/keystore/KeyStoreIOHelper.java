/*
 * Wraps the JCA KeyStore API for the JCEKS and PKCS12 types, and applies the one keystore password
 * given at construction to every load and store.
 */
package com.torrotix.encryption.keystore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

class KeyStoreIOHelper {
    private static final String KEYSTORE_JCE = "JCEKS";
    private static final String KEYSTORE_PKCS12 = "PKCS12";

    private final KeyStorePassword keyStorePassword;

    KeyStoreIOHelper(KeyStorePassword keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
        this.keyStorePassword.getClass(); // null check
    }

    void storeKeyStore(KeyStore ks, Path path) throws IOException, GeneralSecurityException {
        // Files.newOutputStream creates the file or truncates it, so existing content is replaced
        // by the stored keystore.
        try (OutputStream fileOut = Files.newOutputStream(path); BufferedOutputStream out = new BufferedOutputStream(fileOut)) {
            ks.store(out, keyStorePassword.get());
        }
    }

    /**
     * load(null) initializes an empty keystore; a KeyStore must be loaded before entries can be
     * added or the store written.
     */
    KeyStore createEmptyJCEKeyStore() throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance(KEYSTORE_JCE);
        ks.load(null);
        return ks;
    }

    KeyStore createEmptyPKCS12KeyStore() throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance(KEYSTORE_PKCS12);
        ks.load(null);
        return ks;
    }

    /**
     * The caller owns the returned stream; if wrapping fails, the file stream is closed here and
     * any close failure is attached as suppressed.
     */
    BufferedInputStream openKeyStore(Path path) throws IOException {
        InputStream fileIn = Files.newInputStream(path);
        try {
            return new BufferedInputStream(fileIn);
        } catch (Throwable t) {
            try {
                fileIn.close();
            } catch (Throwable t2) {
                t.addSuppressed(t2);
            }
            throw t;
        }
    }

    /**
     * Reads the stream but does not close it; the caller keeps ownership.
     */
    KeyStore loadJCEKeyStore(InputStream in) throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance(KEYSTORE_JCE);
        ks.load(in, keyStorePassword.get());
        return ks;
    }

    KeyStore loadPKCS12KeyStore(InputStream in) throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance(KEYSTORE_PKCS12);
        ks.load(in, keyStorePassword.get());
        return ks;
    }
}
