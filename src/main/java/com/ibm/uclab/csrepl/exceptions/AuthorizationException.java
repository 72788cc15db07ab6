/*
 * A peer server refused the operation for the authenticated caller (HTTP 403).
 */
package com.ibm.uclab.csrepl.exceptions;

import java.io.IOException;

public class AuthorizationException extends IOException {
    private static final long serialVersionUID = 1L;

    public AuthorizationException(String message) {
        super(message);
    }

    public AuthorizationException(String message, Throwable cause) {
        super(message, cause);
    }
}
