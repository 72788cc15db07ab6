package com.torrotix.air.securedata.crypto;

import java.security.GeneralSecurityException;

/**
 * A cipher and a MAC used together (encrypt-then-MAC) with one secret.
 */
public interface CryptoSuite {
    /**
     * The name this suite is registered under in a CryptoTable.
     */
    String getName();

    CipherAlgorithm getCipherAlgorithm();

    MACAlgorithm getMACAlgorithm();

    /**
     * Encrypts and authenticates plain with the secret.
     */
    byte[] encrypt(byte[] secret, byte[] plain) throws GeneralSecurityException;

    /**
     * Checks the MAC, then decrypts. A wrong secret or altered data throws
     * GeneralSecurityException.
     */
    byte[] decrypt(byte[] secret, byte[] encrypted) throws GeneralSecurityException;
}
