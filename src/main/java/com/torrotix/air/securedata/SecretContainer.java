package com.torrotix.air.securedata;

import com.torrotix.air.securedata.crypto.CryptoSuite;
import com.torrotix.air.securedata.crypto.CryptoTable;
import com.torrotix.air.securedata.crypto.DefaultCryptoTable;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

/**
 * Holds a secret key and the name of the crypto suite it is for. A null suite name means the
 * default suite, AES128_HMACSHA256.
 */
public class SecretContainer {
    private final byte[] secret;
    private final String cryptoSuite;

    public SecretContainer(byte[] secret, String cryptoSuite) {
        if (secret == null) {
            throw new NullPointerException("secret");
        }
        this.secret = secret.clone();
        this.cryptoSuite = cryptoSuite;
    }

    /**
     * A copy of the secret key bits.
     */
    public byte[] getSecret() {
        return secret.clone();
    }

    /**
     * The suite name, or null for the default suite.
     */
    public String getCryptoSuite() {
        return cryptoSuite;
    }

    /**
     * The suite this secret is used with, looked up in the default crypto table.
     */
    public CryptoSuite resolveCryptoSuite() throws GeneralSecurityException {
        String name = cryptoSuite != null ? cryptoSuite : DefaultCryptoTable.AES128_HMACSHA256;
        CryptoTable table = DefaultCryptoTable.get();
        CryptoSuite suite = table != null ? table.getCryptoSuite(name) : null;
        if (suite == null) {
            throw new NoSuchAlgorithmException("unknown crypto suite: " + name);
        }
        return suite;
    }

    /**
     * The live key array, for subclasses that wipe it.
     */
    protected byte[] getSecretArray() {
        return secret;
    }
}
