/*
 * PBKDF2 with HMAC-SHA1 under prefix "pbkdf2", using a 20-byte salt. Rounds default to 1,300,000
 * and output to 160 bits (20 * 8), and both can be overridden through system properties read once
 * when the class initialises.
 */
package com.torrotix.commons.util.crypto.algs.hash;

import javax.crypto.SecretKeyFactory;

public class PBKDF2WithHmacSHA1Alg extends AbstractPBKDF2Alg {

    private static final int SALT_LENGTH = SALT_160_BITS_AS_BYTES;
    private static final int DEFAULT_ROUNDS = Integer.getInteger(
            "com.torrotix.commons.util.crypto.algs.hash.PBKDF2WithHmacSHA1Alg.ROUNDS", 1_300_000);
    private static final int DEFAULT_BIT_LEN = Integer.getInteger(
            "com.torrotix.commons.util.crypto.algs.hash.PBKDF2WithHmacSHA1Alg.BIT_LEN", SALT_LENGTH * 8);
    private static final String KEY_ALG = "PBKDF2WithHmacSHA1";

    /**
     * Per-instance output length, changeable by setBitLen; it affects only new encodes, since
     * validate takes the length from the stored hash.
     */
    int bitLen = DEFAULT_BIT_LEN;

    public PBKDF2WithHmacSHA1Alg() {
        this(DEFAULT_ROUNDS);
    }
    
    protected PBKDF2WithHmacSHA1Alg(int defaultRounds) {
        super(defaultRounds, SecretKeyFactory::getInstance);
    }

    @Override
    public String getAlgPrefix() {
        return "pbkdf2";
    }

    @Override
    public String getKeyAlg() {
        return KEY_ALG;
    }

    public void setBitLen(int bitLen) {
        this.bitLen = bitLen;
    }

    @Override
    public int getBitLen() {
        return bitLen;
    }

    @Override
    public int getSaltLen() {
        return SALT_LENGTH;
    }

}
