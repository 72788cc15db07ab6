/*
 * A transferred stream failed its integrity check (digest mismatch or truncated trailer).
 */
package com.ibm.uclab.csrepl.exceptions;

import java.io.IOException;

public class CorruptStreamException extends IOException {
    private static final long serialVersionUID = 1L;

    public CorruptStreamException(String message) {
        super(message);
    }

    public CorruptStreamException(String message, Throwable cause) {
        super(message, cause);
    }
}
