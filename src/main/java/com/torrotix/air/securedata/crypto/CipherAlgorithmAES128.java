package com.torrotix.air.securedata.crypto;

import java.security.GeneralSecurityException;

/**
 * AES with a 128-bit key, CBC mode, PKCS#5 padding, random IV in front of the cipher text.
 */
public class CipherAlgorithmAES128 extends AbstractCipherAlgorithmAES {
    public static final String NAME = "AES128";

    public CipherAlgorithmAES128() throws GeneralSecurityException {
        super(NAME, 16);
    }
}
