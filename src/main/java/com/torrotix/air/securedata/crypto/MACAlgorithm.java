package com.torrotix.air.securedata.crypto;

import java.security.GeneralSecurityException;

/**
 * A message authentication code with a fixed output length.
 */
public interface MACAlgorithm {
    /**
     * The name this algorithm is registered under in a CryptoTable.
     */
    String getName();

    /**
     * Length of a MAC in bytes.
     */
    int getMACLength();

    byte[] mac(byte[] key, byte[] data) throws GeneralSecurityException;
}
