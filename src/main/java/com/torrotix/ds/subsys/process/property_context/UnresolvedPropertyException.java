/*
 * Thrown when a property reference in a step's properties cannot be resolved.
 */
package com.torrotix.ds.subsys.process.property_context;

public class UnresolvedPropertyException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UnresolvedPropertyException(String message) {
        super(message);
    }

    public UnresolvedPropertyException(String message, Throwable cause) {
        super(message, cause);
    }

    public UnresolvedPropertyException(Throwable cause) {
        super(cause);
    }
}
