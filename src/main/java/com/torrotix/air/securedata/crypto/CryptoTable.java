package com.torrotix.air.securedata.crypto;

/**
 * Looks algorithms and suites up by name. Each lookup returns null for an unknown name.
 */
public interface CryptoTable {
    MACAlgorithm getMACAlgorithm(String algorithm);

    CipherAlgorithm getCipherAlgorithm(String algorithm);

    CryptoSuite getCryptoSuite(String suite);
}
