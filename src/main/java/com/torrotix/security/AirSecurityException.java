/*
 * Carries security failures as a TranslatableException that is also a SecurityException; each
 * constructor passes straight to the superclass.
 */
package com.torrotix.security;

import com.torrotix.air.i18n.TranslatableException;

public class AirSecurityException extends TranslatableException implements SecurityException {
    private static final long serialVersionUID = 8533327167249241490L;

    public AirSecurityException(String message) {
        super(message);
    }

    public AirSecurityException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Java prefers non-varargs overloads, so ("text") and ("text", cause) bind to the constructors
     * above; only calls with extra arguments reach these key-based ones.
     */
    public AirSecurityException(String messageKey, Object... messageArguments) {
        super(messageKey, messageArguments);
    }

    public AirSecurityException(String messageKey, Throwable cause, Object... messageArguments) {
        super(messageKey, cause, messageArguments);
    }
}
