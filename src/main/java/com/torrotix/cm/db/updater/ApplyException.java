package com.torrotix.cm.db.updater;

/**
 * Thrown when a change action cannot be applied to the database.
 */
public class ApplyException extends Exception {

    private static final long serialVersionUID = 1L;

    public ApplyException(String message) {
        super(message);
    }

    public ApplyException(Throwable cause) {
        super(cause);
    }

    public ApplyException(String message, Throwable cause) {
        super(message, cause);
    }
}
