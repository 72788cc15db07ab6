package com.torrotix.ds.web.cli.rest.deploy;

/**
 * Thrown when JSON submitted to a CLI resource is well formed but cannot be turned into the
 * object it describes (a missing key, a value out of range, an unknown name).
 */
public class JsonDeserializationException extends Exception {
    private static final long serialVersionUID = 1L;

    public JsonDeserializationException(String message) {
        super(message);
    }

    public JsonDeserializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
