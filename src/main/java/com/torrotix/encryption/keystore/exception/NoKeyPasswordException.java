package com.torrotix.encryption.keystore.exception;

/**
 * NoKeyPasswordException
 *
 * The exception is thrown when we attempt to load a key from a key store that is
 * intended for key store passwords to be the same as the key passwords but they're not.
 *
 */
public class NoKeyPasswordException extends UnparseableKeyStoreException {
    /**
     * An UnparseableKeyStoreException, so callers receive it as an IOException, not a security
     * exception.
     */
    private static final long serialVersionUID = 1L;

    public NoKeyPasswordException(String message) {
        super(message);
    }
}
