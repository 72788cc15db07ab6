package com.torrotix.ds.persistence.database;

/**
 * Thrown inside a {@link DBOperation} to ask {@link DBOperator} to roll back and run the
 * transaction again, for example when a row changed between a select and an update.
 */
public class RetryTransactionException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public RetryTransactionException(String message) {
        super(message);
    }

    public RetryTransactionException(String message, Throwable cause) {
        super(message, cause);
    }
}
