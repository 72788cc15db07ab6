/*
 * Base for reversible algorithms: validate decrypts the stored text with the subclass's decode and
 * compares the result with the plain text, so subclasses supply only encode, decode and the
 * prefix. The random generator field starts null until setSecureRandom is called, and stored
 * values are never flagged for re-encoding here.
 */
package com.torrotix.commons.util.crypto.algs;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

public abstract class AbstractCryptAlgorithm extends AbstractCryptStringAlgorithm implements CryptStringAlgorithm {

    private SecureRandom secureRandom = null;

    @Override
    public final boolean validate(String plainText, String cipherText) throws GeneralSecurityException {
        return secureEquals(plainText, decode(cipherText));
    }

    @Override
    public final boolean isDecodeSupported() {
        return true;
    }

    @Override
    public boolean shouldReencode(String cipherText) {
        return false;
    }

    @Override
    public SecureRandom getSecureRandom() {
        return secureRandom;
    }

    @Override
    public void setSecureRandom(SecureRandom secureRandom) {
        this.secureRandom = secureRandom;
    }

    @Override
    public boolean usesAlg(String enc) {
        // Matches only when the prefix is followed directly by '{': with prefix crypt_v1,
        // "crypt_v1{x}" matches but "crypt_v1|x" does not.
        return enc.startsWith(getAlgPrefix() + "{");
    }

    @Override
    public String getKeyName(String encoded) {
        return null;
    }
}
