package com.torrotix.encryption.keystore.exception;

/**
 * TripleDESKeyDetectedException
 *
 * This exception is thrown when a Triple DES key is encountered in a JCE keystore
 * while trying to load it.
 *
 */
public class TripleDESKeyDetectedException extends KeyStoreCopyException {
    /**
     * A KeyStoreCopyException with only a message constructor, so no cause is carried.
     */
    private static final long serialVersionUID = 1L;

    public TripleDESKeyDetectedException(String msg) {
        super(msg);
    }
}
