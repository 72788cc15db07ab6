package com.torrotix.encryption.keystore.exception;

import java.io.IOException;

/**
 * UnparseableKeyStoreException
 *
 * This exception is thrown when a read operation on an existing keystore in either JCEKS or JKS format
 * is attempted and it is unsuccessful, but can be articulated better than a wrapped EOFException etc.
 *
 */
public class UnparseableKeyStoreException extends IOException {
    /**
     * Extends IOException so it passes through reading code that declares only IOException;
     * subclasses name the specific reason.
     */
    private static final long serialVersionUID = 1L;

    public UnparseableKeyStoreException(String message) {
        super(message);
    }

    public UnparseableKeyStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
