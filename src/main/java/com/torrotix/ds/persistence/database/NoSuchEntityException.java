package com.torrotix.ds.persistence.database;

/**
 * Thrown when an entity looked up by id has no row in the database.
 */
public class NoSuchEntityException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NoSuchEntityException(String message) {
        super(message);
    }

    public NoSuchEntityException(String message, Throwable cause) {
        super(message, cause);
    }
}
