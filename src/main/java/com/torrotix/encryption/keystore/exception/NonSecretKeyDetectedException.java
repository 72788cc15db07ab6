package com.torrotix.encryption.keystore.exception;

/**
 * NonSecretKeyDetectedException
 *
 * This exception is thrown when a key object read in from a JCEKS or JKS keystore is
 * not a javax.crypto.SecretKey.
 *
 */
public class NonSecretKeyDetectedException extends KeyStoreCopyException {
    /**
     * Also a KeyStoreCopyException, so it is a GeneralSecurityException, not an IOException.
     */
    private static final long serialVersionUID = 1L;

    public NonSecretKeyDetectedException(String msg) {
        super(msg);
    }
}
