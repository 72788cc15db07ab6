/*
 * Signals a keystore read failure as an UnparseableKeyStoreException, and therefore an
 * IOException, carrying only a message.
 */
package com.torrotix.encryption.keystore.exception;

public class KeyStoreHashCheckFailedException extends UnparseableKeyStoreException {
    private static final long serialVersionUID = 1L;

    /**
     * No cause can be attached, since only this message constructor exists.
     */
    public KeyStoreHashCheckFailedException(String message) {
        super(message);
    }
}
