/*
 * A peer server answered 504: the server behind it could not be reached.
 */
package com.ibm.uclab.csrepl.exceptions;

import java.io.IOException;

public class UpstreamServerUnavailableException extends IOException {
    private static final long serialVersionUID = 1L;

    public UpstreamServerUnavailableException(String message) {
        super(message);
    }

    public UpstreamServerUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
