package com.torrotix.encryption.keystore.exception;

/**
 * PrimaryKeyAliasNotSetException
 *
 * This exception is thrown when attempting to read the primary key from a keystore, but
 * the alias of the primary key is not set.
 *
 */
public class PrimaryKeyAliasNotSetException extends PrimaryKeyException {
    /**
     * Caught by PrimaryKeyException handlers, alongside the not-found and wrong-type cases.
     */
    private static final long serialVersionUID = 1L;

    public PrimaryKeyAliasNotSetException(String msg) {
        super(msg);
    }
}
