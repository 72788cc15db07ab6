/*
 * An IllegalArgumentException subtype carrying only a message, so callers can catch it separately.
 */
package com.torrotix.ds.persistence.database;

public class IllegalGlobException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    public IllegalGlobException(String message) {
        super(message);
    }
}
