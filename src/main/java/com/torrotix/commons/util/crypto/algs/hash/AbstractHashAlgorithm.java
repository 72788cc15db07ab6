/*
 * Base for one-way hash algorithms: decode always throws and isDecodeSupported is false, so a
 * value can be checked only through the subclass's validate, which re-hashes the plain text.
 * randomSalt draws bytes from the generator given to setSecureRandom. Because that field starts
 * null, the setter must be called with a generator before any encode that needs salt.
 */
package com.torrotix.commons.util.crypto.algs.hash;

import com.torrotix.commons.util.crypto.algs.AbstractCryptStringAlgorithm;
import com.torrotix.commons.util.crypto.algs.CryptStringAlgorithm;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

public abstract class AbstractHashAlgorithm extends AbstractCryptStringAlgorithm implements CryptStringAlgorithm {

    /**
     * Salt sizes in bytes: 16, 20 and 32.
     */
    protected static final int SALT_128_BITS_AS_BYTES = 128 / Byte.SIZE;
    protected static final int SALT_160_BITS_AS_BYTES = 160 / Byte.SIZE;
    protected static final int SALT_256_BITS_AS_BYTES = 256 / Byte.SIZE;

    @Override
    public boolean usesAlg(String encoded) {
        throw new UnsupportedOperationException("It is not possible to determine if a secure hash uses a given"
                + " algorithm");
    }
    

    private SecureRandom secureRandom = null;

    @Override
    public final boolean isDecodeSupported() {
        return false;
    }

    @Override
    public final String decode(String encoded) throws GeneralSecurityException {
        throw new UnsupportedOperationException("It is not possible to reverse a secure hash");
    }

    protected byte[] randomSalt(int bytesLen) {
        SecureRandom sr = getSecureRandom();
        byte[] salt = new byte[bytesLen];

        sr.nextBytes(salt);
        return salt;
    }

    @Override
    public SecureRandom getSecureRandom() {
        return secureRandom;
    }

    @Override
    public void setSecureRandom(SecureRandom secureRandom) {
        this.secureRandom = secureRandom;
    }
}
