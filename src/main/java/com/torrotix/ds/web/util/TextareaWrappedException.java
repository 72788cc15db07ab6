/*
 * An error for requests made through a hidden iframe form post (file imports): the message,
 * usually a JSON result with status and error, is sent back inside an HTML textarea by
 * TextareaWrappedExceptionMapper so the page script can read it.
 */
package com.torrotix.ds.web.util;

public class TextareaWrappedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public TextareaWrappedException(String message) {
        super(message);
    }

    public TextareaWrappedException(String message, Throwable cause) {
        super(message, cause);
    }
}
