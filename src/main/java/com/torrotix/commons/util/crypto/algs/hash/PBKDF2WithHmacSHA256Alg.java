/*
 * PBKDF2 with HMAC-SHA256 under prefix "pbkdf2HmacSha256", with 600,000 default rounds, a 16-byte
 * salt and 256-bit output. Stored values with fewer rounds are flagged by shouldReencode, and the
 * protected constructor lets a subclass choose another default.
 */
package com.torrotix.commons.util.crypto.algs.hash;

import javax.crypto.SecretKeyFactory;

public class PBKDF2WithHmacSHA256Alg extends AbstractPBKDF2Alg {

    private static final String PREFIX = "pbkdf2HmacSha256";
    private static final String KEY_ALG = "PBKDF2WithHmacSHA256";
    private static final int BIT_LEN = 256;
    private static final int DEFAULT_ROUNDS = 600_000;
    private static final int SALT_LEN = 128 / Byte.SIZE;

    public PBKDF2WithHmacSHA256Alg() {
        this(DEFAULT_ROUNDS);
    }

    protected PBKDF2WithHmacSHA256Alg(int defaultRounds) {
        super(defaultRounds, SecretKeyFactory::getInstance);
    }

    @Override
    public String getAlgPrefix() {
        return PREFIX;
    }

    @Override
    public String getKeyAlg() {
        return KEY_ALG;
    }

    @Override
    public int getBitLen() {
        return BIT_LEN;
    }

    @Override
    public int getSaltLen() {
        return SALT_LEN;
    }

}
