/*
 * A peer server refused the caller's credentials (HTTP 401).
 */
package com.ibm.uclab.csrepl.exceptions;

import java.io.IOException;

/**
 * Extends IOException, so a handler that catches IOException also catches refused credentials
 * unless it catches this type first.
 */
public class AuthenticationException extends IOException {
    private static final long serialVersionUID = 1L;

    public AuthenticationException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, so its stack trace is reported with this one.
     */
    public AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
