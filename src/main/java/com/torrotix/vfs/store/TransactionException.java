/*
 * A FileStore transaction could not be begun or committed.
 */
package com.torrotix.vfs.store;

/**
 * Failure of a {@link FileStoreTransaction}.
 */
public class TransactionException extends Exception {

    private static final long serialVersionUID = 1L;

    public TransactionException(String message) {
        super(message);
    }

    public TransactionException(String message, Throwable cause) {
        super(message, cause);
    }
}
