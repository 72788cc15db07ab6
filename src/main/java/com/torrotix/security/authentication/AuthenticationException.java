/*
 * Thrown when a user cannot be authenticated: the login modules refused the credentials or the
 * login yielded no user. The JAAS LoginException that caused it is kept as the cause.
 */
package com.torrotix.security.authentication;

import com.torrotix.security.SecurityException;

public class AuthenticationException extends Exception implements SecurityException {
    private static final long serialVersionUID = 1L;

    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
