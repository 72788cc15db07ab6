package com.torrotix.encryption.keystore.exception;

/**
 * UnrecoverableKeyDetectedException
 *
 * This exception is thrown when a key in a JCEKS keystore cannot be recovered, for example
 * when it requires a key password distinct from the key store password.
 *
 */
public class UnrecoverableKeyDetectedException extends KeyStoreCopyException {
    private static final long serialVersionUID = 1L;

    /**
     * The only constructor takes a cause, so callers must pass the underlying recovery failure.
     */
    public UnrecoverableKeyDetectedException(String message, Throwable cause) {
        super(message, cause);
    }
}
