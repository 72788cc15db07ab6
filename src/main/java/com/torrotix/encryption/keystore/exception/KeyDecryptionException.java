package com.torrotix.encryption.keystore.exception;

/**
 * KeyDecryptionException
 *
 * This exception is thrown when a sealed key in a JCEKS keystore cannot be decrypted with its key
 * password, e.g. because the password is wrong or the sealed data is damaged. The message names
 * the alias; the cause is the cryptographic failure.
 *
 */
public class KeyDecryptionException extends UnparseableKeyStoreException {
    private static final long serialVersionUID = 1L;

    public KeyDecryptionException(String message) {
        super(message);
    }

    public KeyDecryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
