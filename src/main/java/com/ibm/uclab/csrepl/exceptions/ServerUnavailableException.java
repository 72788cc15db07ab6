/*
 * A peer server answered 503: it cannot serve the request at the moment.
 */
package com.ibm.uclab.csrepl.exceptions;

import java.io.IOException;

public class ServerUnavailableException extends IOException {
    private static final long serialVersionUID = 1L;

    public ServerUnavailableException(String message) {
        super(message);
    }

    public ServerUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
