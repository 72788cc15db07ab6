package com.torrotix.commons.util.crypto;

/**
 * Base of the unchecked exceptions of the encryption helpers.
 */
public class CryptException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CryptException(String message) {
        super(message);
    }

    public CryptException(String message, Throwable cause) {
        super(message, cause);
    }
}
