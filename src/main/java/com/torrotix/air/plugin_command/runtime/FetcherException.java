package com.torrotix.air.plugin_command.runtime;

/**
 * Thrown when a plugin or its hash cannot be fetched, extracted or prepared for use.
 */
public class FetcherException extends Exception {
    private static final long serialVersionUID = 1L;

    public FetcherException(String message) {
        super(message);
    }

    public FetcherException(String message, Throwable cause) {
        super(message, cause);
    }

    public FetcherException(Throwable cause) {
        super(cause);
    }
}
