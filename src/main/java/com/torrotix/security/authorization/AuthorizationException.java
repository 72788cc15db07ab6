/*
 * Thrown when a user is not (or no longer) authorized: an expired login cookie, a task the user
 * may not change, or an authorization module that cannot determine the user's groups. It is a
 * LoginException, so login code that handles failed logins handles it too; the REST layer maps it
 * to 403 Forbidden.
 */
package com.torrotix.security.authorization;

import com.torrotix.security.SecurityException;

import javax.security.auth.login.LoginException;

public class AuthorizationException extends LoginException implements SecurityException {
    private static final long serialVersionUID = 1L;

    public AuthorizationException(String message) {
        super(message);
    }

    public AuthorizationException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }

    public AuthorizationException(Throwable cause) {
        super(cause == null ? null : cause.toString());
        initCause(cause);
    }
}
