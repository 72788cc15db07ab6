package com.torrotix.encryption.keystore.exception;

/**
 * PrimaryKeyNotFoundException
 *
 * This exception is thrown when attempting to read the primary key from a keystore,
 * and the key is not found at the configured alias.
 *
 */
public class PrimaryKeyNotFoundException extends PrimaryKeyException {
    /**
     * Unlike PrimaryKeyAliasNotSetException, an alias is set here, but nothing is stored there.
     */
    private static final long serialVersionUID = 1L;

    public PrimaryKeyNotFoundException(String msg) {
        super(msg);
    }
}
