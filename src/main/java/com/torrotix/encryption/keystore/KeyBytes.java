package com.torrotix.encryption.keystore;

import javax.crypto.spec.SecretKeySpec;

/**
 * Raw key bytes together with the name of their algorithm.
 */
public interface KeyBytes {

    byte[] getBytes();
    String getAlgorithm();

    /**
     * SecretKeySpec rejects null or empty key bytes and a null algorithm.
     */
    default SecretKeySpec createKeySpec() {
        return new SecretKeySpec(getBytes(), getAlgorithm());
    }
}
