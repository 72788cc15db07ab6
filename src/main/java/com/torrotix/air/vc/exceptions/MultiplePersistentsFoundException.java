/*
 * Thrown by a lookup that expects at most one persistent when several match.
 */
package com.torrotix.air.vc.exceptions;

public class MultiplePersistentsFoundException
extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public MultiplePersistentsFoundException(String message) {
        super(message);
    }

    /**
     * @param format a String.format pattern
     * @param args   its arguments
     */
    public MultiplePersistentsFoundException(String format, Object... args) {
        super(String.format(format, args));
    }
}
