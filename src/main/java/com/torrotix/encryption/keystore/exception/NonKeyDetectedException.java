package com.torrotix.encryption.keystore.exception;

/**
 * NonKeyDetectedException
 *
 * This exception is thrown when a key object read in from a JCEKS or JKS keystore is
 * neither a java.security.Key or a javax.crypto.SealedObject containing a java.security.Key.
 *
 */
public class NonKeyDetectedException extends KeyStoreCopyException {
    /**
     * A KeyStoreCopyException subtype, caught by copy-failure handlers with the other detected-key
     * errors.
     */
    private static final long serialVersionUID = 1L;

    public NonKeyDetectedException(String msg) {
        super(msg);
    }
}
