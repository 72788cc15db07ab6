/*
 * Signals that the location of a Unix command needed by an operation could not be found. As an
 * IOException it travels through the same throws clauses as file errors, so callers catching
 * IOException also catch it.
 */
package com.torrotix.commons.util.unix;

import java.io.IOException;

/**
 * The class <code>UnixCommandUnavailableException</code> indicates that a required Unix command is not available.
 *
 *
 */
public class UnixCommandUnavailableException extends IOException {
    /*==================================================================================================
     * NON-PUBLIC FIELDS
     *================================================================================================*/
    private static final long serialVersionUID = 1L;

    
    /*==================================================================================================
     * CONSTRUCTORS
     *================================================================================================*/
    public UnixCommandUnavailableException() {
        super();
    }
    
    /**
     * Unix's path accessors pass a message naming the missing command in quotes.
     */
    public UnixCommandUnavailableException(String message) {
        super(message);
    }
}
