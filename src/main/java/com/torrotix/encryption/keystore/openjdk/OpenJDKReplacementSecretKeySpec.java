package com.torrotix.encryption.keystore.openjdk;

import com.torrotix.encryption.keystore.KeyBytes;

import java.io.Serializable;

/**
 * OpenJDKReplacementSecretKeySpec
 *
 * An instance of this class is used during deserialization of a JCE keystore (JCEKS).
 *
 */
public class OpenJDKReplacementSecretKeySpec implements Serializable, KeyBytes {
    /**
     * Must match the stream's serialVersionUID for SecretKeySpec, or deserialization fails.
     */
    private static final long serialVersionUID = 6577238317307289933L;
    private byte [] key;
    private String algorithm;

    @Override
    public byte[] getBytes() {
        return key;
    }

    @Override
    public String getAlgorithm() {
        // Read from the stream, unlike the fixed names returned by the key-specific replacements.
        return algorithm;
    }
}
