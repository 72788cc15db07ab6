/*
 * Unchecked exception for a connection that fails validation, with an optional cause.
 */
package com.torrotix.air.devilfish.agentcomm.api;

public class ConnectionValidationException extends RuntimeException{
    private static final long serialVersionUID = 1L;

    /**
     * The argument is used as the message as it is, not as a format pattern.
     */
    public ConnectionValidationException(String format) {
        super(format);
    }

    public ConnectionValidationException(String format, Throwable e) {
        super(format, e);
    }

}
