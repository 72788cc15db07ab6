/*
 * Thrown by the codestation security checks when the caller may not perform an operation.
 */
package com.ibm.uclab.csrepl.exceptions;

public class CodestationSecurityException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CodestationSecurityException(String message) {
        super(message);
    }

    public CodestationSecurityException(String message, Throwable cause) {
        super(message, cause);
    }
}
