package com.torrotix.encryption.keystore.exception;

import java.security.GeneralSecurityException;

/**
 * PrimaryKeyException
 *
 * Base class for errors that occur when attempting to read the primary key
 * from a keystore.
 *
 */
public class PrimaryKeyException extends GeneralSecurityException {
    /**
     * Its subclasses split primary-key failures into alias not set, not found and wrong type.
     */
    private static final long serialVersionUID = 1L;

    public PrimaryKeyException(String msg) {
        super(msg);
    }
}
