package com.torrotix.encryption.keystore.openjdk;

import com.torrotix.encryption.keystore.KeyBytes;

import java.io.Serializable;

/**
 * OpenJDKReplacementDESedeKey
 *
 * An instance of this class is used during deserialization of an DESede SecretKey instance from
 * a JCE keystore.
 *
 */
public class OpenJDKReplacementDESedeKey implements Serializable, KeyBytes {
    /**
     * Must match the stream's serialVersionUID for the replaced class, or deserialization fails.
     */
    private static final long serialVersionUID = 2463986565756745178L;
    /**
     * Filled by field name from the stream; getBytes returns this array itself, not a copy.
     */
    private byte [] key;

    @Override
    public byte[] getBytes() {
        return key;
    }

    @Override
    public String getAlgorithm() {
        return "DESede";
    }
}
