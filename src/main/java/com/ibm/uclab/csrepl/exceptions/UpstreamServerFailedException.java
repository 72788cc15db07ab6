/*
 * A peer server answered 502: the server behind it failed.
 */
package com.ibm.uclab.csrepl.exceptions;

import java.io.IOException;

public class UpstreamServerFailedException extends IOException {
    private static final long serialVersionUID = 1L;

    public UpstreamServerFailedException(String message) {
        super(message);
    }

    public UpstreamServerFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
