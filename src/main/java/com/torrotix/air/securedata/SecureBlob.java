package com.torrotix.air.securedata;

import com.torrotix.air.securedata.crypto.CryptoSuite;

import java.security.GeneralSecurityException;
import java.util.Arrays;

/**
 * Data together with its form encrypted under a SecretContainer's secret, in the secret's crypto
 * suite. Built either from the plain bytes (which are encrypted) or from encrypted bytes (which
 * are authenticated and decrypted), so both forms are always at hand.
 */
public final class SecureBlob {
    private final byte[] plain;
    private final byte[] encrypted;

    private SecureBlob(byte[] plain, byte[] encrypted) {
        this.plain = plain;
        this.encrypted = encrypted;
    }

    public static SecureBlob fromUnencryptedBytes(SecretContainer secret, byte[] plain)
    throws GeneralSecurityException {
        CryptoSuite suite = secret.resolveCryptoSuite();
        byte[] key = secret.getSecret();
        try {
            return new SecureBlob(plain.clone(), suite.encrypt(key, plain));
        }
        finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    /**
     * @throws GeneralSecurityException if the data was not made with this secret or was altered
     */
    public static SecureBlob fromEncryptedBytes(SecretContainer secret, byte[] encrypted)
    throws GeneralSecurityException {
        CryptoSuite suite = secret.resolveCryptoSuite();
        byte[] key = secret.getSecret();
        try {
            return new SecureBlob(suite.decrypt(key, encrypted), encrypted.clone());
        }
        finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    /**
     * The plain bytes.
     */
    public byte[] get() {
        return plain.clone();
    }

    public byte[] getEncryptedBytes() {
        return encrypted.clone();
    }
}
