package com.torrotix.encryption.keystore;

import com.torrotix.encryption.keystore.exception.NonKeyDetectedException;
import com.torrotix.encryption.keystore.exception.NonSecretKeyDetectedException;
import com.torrotix.encryption.keystore.exception.TripleDESKeyDetectedException;
import com.torrotix.encryption.keystore.exception.UnrecoverableKeyDetectedException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.util.Collections;
import java.util.List;

/**
 * Copy all the secret keys from the input keystore to a new PKCS12-format keystore.
 */
class PKCS12KeyStoreCopier {
    /**
     * Compared exactly, case-sensitive, with Key.getAlgorithm().
     */
    private static final String FORMAT_3DES = "DESede";

    private final KeyStoreIOHelper keyStoreIOHelper;
    private final KeyPassword keyPassword;

    /**
     * One key password reads every input entry and also protects each copied entry.
     */
    PKCS12KeyStoreCopier(KeyStoreIOHelper keyStoreIOHelper, KeyPassword keyPassword) {
        this.keyStoreIOHelper = keyStoreIOHelper;
        this.keyStoreIOHelper.getClass(); // null check
        this.keyPassword = keyPassword;
        this.keyPassword.getClass(); // null check
    }

    /**
     * Create a new PKCS12-format keystore instance containing all the secret keys in the given input keystore.
     *
     * @param inputKeyStore the input keystore from which to gather key entries
     *
     * @return a new PKCS12-format keystore instance
     *
     * @throws NonKeyDetectedException the input keystore contains a non-key entry
     * @throws NonSecretKeyDetectedException the input keystore contains a non-secret key
     * @throws TripleDESKeyDetectedException the input keystore contains a 3DES key
     * @throws UnrecoverableKeyDetectedException a key in the input keystore cannot be recovered
     */
    KeyStore copy(KeyStore inputKeyStore) throws IOException, GeneralSecurityException {
        KeyStore pkcs12KeyStore = keyStoreIOHelper.createEmptyPKCS12KeyStore();

        // Copied to a list so the loop does not iterate the live enumeration.
        List<String> aliases = Collections.list(inputKeyStore.aliases());

        for (String alias: aliases) {
            // A "key entry" can hold a certificate chain and/or an encryption key.  We do not support certificate chains.
            if (!inputKeyStore.isKeyEntry(alias)) {
                throw new NonKeyDetectedException("not a key: " + alias);
            }

            Key key;
            try {
                // Uses the same key password for every alias, so entries with different passwords
                // fail here.
                key = inputKeyStore.getKey(alias, keyPassword.get());
            } catch (UnrecoverableKeyException e) {
                throw new UnrecoverableKeyDetectedException("cannot recover key - key password bad: " + alias, e);
            }

            // Only private keys are rejected here. Any other Key type, including secret keys,
            // continues.
            if (key instanceof PrivateKey) {
                throw new NonSecretKeyDetectedException("not a secret key: " + alias);
            }
            // Only the exact name "DESede" is refused.
            if (FORMAT_3DES.equals(key.getAlgorithm())) {
                throw new TripleDESKeyDetectedException("3DES keys are not supported: " + alias);
            }

            // A null chain is allowed because only secret keys reach this point.
            pkcs12KeyStore.setKeyEntry(alias, key, keyPassword.get(), null /* chain */);
        }

        return pkcs12KeyStore;
    }
}
