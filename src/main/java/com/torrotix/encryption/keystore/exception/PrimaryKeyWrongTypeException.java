package com.torrotix.encryption.keystore.exception;

/**
 * PrimaryKeyWrongTypeException
 *
 * This exception is thrown when attempting to read the primary key from
 * a keystore and the object at the alias is not of the expected key type.
 *
 */
public class PrimaryKeyWrongTypeException extends PrimaryKeyException {
    /**
     * Here the alias exists and holds an entry, but its type does not match.
     */
    private static final long serialVersionUID = 1L;

    public PrimaryKeyWrongTypeException(String msg) {
        super(msg);
    }
}
