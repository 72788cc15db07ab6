package com.torrotix.air.securedata.crypto;

import java.security.GeneralSecurityException;

/**
 * A symmetric cipher with a fixed key length. The output of encrypt carries everything decrypt
 * needs besides the key (for instance the IV).
 */
public interface CipherAlgorithm {
    /**
     * The name this algorithm is registered under in a CryptoTable.
     */
    String getName();

    /**
     * Key length in bytes.
     */
    int getKeyLength();

    byte[] encrypt(byte[] key, byte[] plain) throws GeneralSecurityException;

    byte[] decrypt(byte[] key, byte[] encrypted) throws GeneralSecurityException;
}
