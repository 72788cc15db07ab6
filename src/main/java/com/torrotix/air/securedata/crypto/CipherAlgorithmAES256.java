package com.torrotix.air.securedata.crypto;

import java.security.GeneralSecurityException;

/**
 * AES with a 256-bit key, CBC mode, PKCS#5 padding, random IV in front of the cipher text.
 */
public class CipherAlgorithmAES256 extends AbstractCipherAlgorithmAES {
    public static final String NAME = "AES256";

    public CipherAlgorithmAES256() throws GeneralSecurityException {
        super(NAME, 32);
    }
}
