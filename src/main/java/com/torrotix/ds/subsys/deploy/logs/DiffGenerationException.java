/*
 * Thrown when two files cannot be compared, for example when one of them is not of the kind the
 * diff generator reads.
 */
package com.torrotix.ds.subsys.deploy.logs;

public class DiffGenerationException extends Exception {

    private static final long serialVersionUID = 1L;

    public DiffGenerationException(String message) {
        super(message);
    }

    public DiffGenerationException(String message, Throwable cause) {
        super(message, cause);
    }

    public DiffGenerationException(Throwable cause) {
        super(cause);
    }
}
