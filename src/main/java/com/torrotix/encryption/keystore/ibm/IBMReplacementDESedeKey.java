package com.torrotix.encryption.keystore.ibm;

import com.torrotix.encryption.keystore.KeyBytes;

import java.io.Serializable;

/**
 * IBMReplacementDESedeKey
 *
 * An instance of this class is used during deserialization of an DESede SecretKey instance from
 * a JCE keystore.
 *
 */
public class IBMReplacementDESedeKey implements Serializable, KeyBytes {
    /**
     * Must match the stream's serialVersionUID for the replaced class, or deserialization fails.
     */
    private static final long serialVersionUID = 2380452537513603904L;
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
