package com.torrotix.air.securedata;

/**
 * Thrown when a string is not valid Base64.
 */
public class BadBase64DataException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public BadBase64DataException(String message) {
        super(message);
    }

    public BadBase64DataException(String message, Throwable cause) {
        super(message, cause);
    }
}
