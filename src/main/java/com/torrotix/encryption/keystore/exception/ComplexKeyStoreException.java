package com.torrotix.encryption.keystore.exception;

/**
 * ComplexKeyStoreException
 *
 * This exception is thrown when an attempt is made to read in a serialized key from a JCEKS or JKS keystore that contains a serialized object
 * which resolves (via readResolve logic or a writeReplace method) to something other than a simple key object.
 *
 */
public class ComplexKeyStoreException extends UnparseableKeyStoreException {
    /**
     * Being an UnparseableKeyStoreException, and so an IOException, it is caught by any handler
     * for unreadable keystores.
     */
    private static final long serialVersionUID = 1L;

    public ComplexKeyStoreException(String message) {
        super(message);
    }

    public ComplexKeyStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
