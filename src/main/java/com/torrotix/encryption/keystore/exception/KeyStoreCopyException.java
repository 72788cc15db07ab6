package com.torrotix.encryption.keystore.exception;

import java.security.GeneralSecurityException;

/**
 * Exception thrown while copying, when something is wrong with the original keystore or
 * can't be done because of a current lack in support.
 */
public class KeyStoreCopyException extends GeneralSecurityException {
    /**
     * A GeneralSecurityException, not an IOException, so copy failures stay apart from
     * unreadable-keystore errors.
     */
    private static final long serialVersionUID = 1L;

    public KeyStoreCopyException(String msg) {
        super(msg);
    }

    public KeyStoreCopyException(String message, Throwable cause) {
        super(message, cause);
    }
}
