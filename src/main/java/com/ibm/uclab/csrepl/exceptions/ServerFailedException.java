/*
 * A peer server answered with a 5xx failure of its own.
 */
package com.ibm.uclab.csrepl.exceptions;

import java.io.IOException;

public class ServerFailedException extends IOException {
    private static final long serialVersionUID = 1L;

    public ServerFailedException(String message) {
        super(message);
    }

    public ServerFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
