package com.torrotix.encryption.keystore.exception;

/**
 * UnsupportedKeyStoreFormatException
 *
 * This exception is thrown when we attempt to read in an unsupported keystore format (i.e. not JCEKS or JKS).
 *
 */
public class UnsupportedKeyStoreFormatException extends UnparseableKeyStoreException {
    /**
     * An UnparseableKeyStoreException, reported as an IOException like other unreadable keystores.
     */
    private static final long serialVersionUID = 1L;

    public UnsupportedKeyStoreFormatException(String message) {
        super(message);
    }
}
