package com.torrotix.commons.util.crypto.algs.hash;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

public class SHA512Alg
    extends AbstractHashAlgorithm {

    // CONSTANTS ==============================================================

    /**
     * The number of bytes of salt to use in the randomly generated salt.
     */
    private static final int SALT_LENGTH = 32;

    /**
     * The character which joins the BASE64 encoded salt to the BASE64 encoded hash bytes.
     */
    private static final char SALT_SEPARATOR_CHAR = '|';

    /**
     * The name of the digest algorithm to use to process the salt and value pair.
     */
    private static final String DIGEST_ALG = "SHA-512";

    // Boilerplate Code =======================================================

    /**
     * {@inheritDoc}
     */
    public String getAlgPrefix() {
        return "sha512";
    }

    /**
     * {@inheritDoc}
     */
    public boolean isSupported() {
        return true;
    }

    // Encoding Code ==========================================================

    /**
     * {@inheritDoc}
     */
    public String encode(String value)
        throws GeneralSecurityException {

        return encode0(value);
    }

    /**
     * {@inheritDoc}
     */
    public boolean validate(String plainText, String cipherText)
        throws GeneralSecurityException {

        int bound = cipherText.indexOf(SALT_SEPARATOR_CHAR);
        String salt64 = cipherText.substring(0, bound);
        byte[] salt = decodeBase64(salt64);
        String encoded = encode0(salt, plainText);
        return secureEquals(encoded, cipherText);
    }

    /**
     * {@inheritDoc}
     */
    public boolean shouldReencode(String cipherText) {
        return false;
    }

    // Utility Code ===========================================================

    /**
     * Performs the actual hash using a randomly generated salt of {@link #SALT_LENGTH} bytes.
     *
     * @param value The value to encode, or {@code null}.
     *
     * @return A string of format {@code base64(salt) + "|" + base64(hash)}, or {@code null}
     *      if {@code null} was given.
     */
    protected String encode0(String value)
        throws GeneralSecurityException {

        String result = null;

        if (value != null) {
            byte[] salt = randomSalt(SALT_LENGTH);
            result = encode0(salt, value);
        }

        return result;
    }

    /**
     * Performs the actual hash using the given salt.
     *
     * @param salt The salt in bytes.
     * @param value The value to encode, or {@code null}.
     *
     * @return A string of format {@code base64(salt) + "|" + base64(hash)}, or {@code null}
     *      if {@code null} was given.
     */
    protected String encode0(byte[] salt, String value)
        throws GeneralSecurityException {

        String result = null;

        if (value != null) {
            byte[] data = getUtf8Bytes(value);

            MessageDigest sha = MessageDigest.getInstance(DIGEST_ALG);
            sha.update(salt);
            sha.update(data);
            byte[] digest = sha.digest();

            result = encodeBase64String(salt) + SALT_SEPARATOR_CHAR + encodeBase64String(digest);
        }

        return result;
    }

    @Override
    public String getKeyName(String encoded) {
        return null;
    }

}
