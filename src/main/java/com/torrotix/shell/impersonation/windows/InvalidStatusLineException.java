/*
 * Signals a status line from the helper that is not digits, a space, then text.
 */
package com.torrotix.shell.impersonation.windows;

import java.io.IOException;

public class InvalidStatusLineException extends IOException {
    private static final long serialVersionUID = 1L;

    InvalidStatusLineException() {
        super();
    }

    InvalidStatusLineException(String message) {
        super(message);
    }

}
