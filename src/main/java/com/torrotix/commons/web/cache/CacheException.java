/*
 * Thrown when a session cache operation is refused, e.g. an entity that is already cached.
 */
package com.torrotix.commons.web.cache;

public class CacheException extends Exception {

    private static final long serialVersionUID = 1L;

    public CacheException(String message) {
        super(message);
    }

    public CacheException(String message, Throwable cause) {
        super(message, cause);
    }
}
