package com.torrotix.commons.util.crypto.algs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.commons.codec.binary.Base64;

public class PBEAlg implements CryptStringAlgorithm {

    // CONSTANTS ==============================================================

    /**
     * The number of iterations used by {@code PBEWithMD5AndDES}.
     */
    private static final int ITERATION_COUNT = 1000;

    /**
     * The size of the salt used by {@code PBEWithMD5AndDES}
     */
    private static final int PBE_SALT_LENGTH = 8;

    /**
     * The size of the password used by {@code PBEWithMD5AndDES}
     */
    private static final int PBE_PWD_LENGTH = 8;

    /**
     * Password based encryption with MD5 and DES.
     */
    private static final String PBE_ALG = "PBEWithMD5AndDES";

    // INSTANCE ===============================================================

    private SecureRandom secureRandom = null;

    // Boilerplate Code =======================================================

    /**
     * {@inheritDoc}
     */
    public String getAlgPrefix() {
        return "pbe";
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
        return encryptPBE(value);
    }

    // Decoding Code ==========================================================

    /**
     * {@inheritDoc}
     */
    public boolean isDecodeSupported() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public String decode(String encoded)
        throws GeneralSecurityException {
        return decryptPBE(encoded);
    }

    /**
     * {@inheritDoc}
     */
    public boolean validate(String plainText, String cipherText)
        throws GeneralSecurityException {
        return Objects.equals(plainText, decode(cipherText));
    }

    /**
     * {@inheritDoc}
     */
    public SecureRandom getSecureRandom() {
        return this.secureRandom;
    }

    /**
     * {@inheritDoc}
     */
    public void setSecureRandom(SecureRandom secureRandom) {
        this.secureRandom = secureRandom;
    }

    /**
     * {@inheritDoc}
     */
    public boolean shouldReencode(String cipherText) {
        return false;
    }

    // Utility Methods ========================================================

    /**
     * The actual encryption is done here. The password and salt are stored in the
     * returned string: the first 16 bytes alternate salt and password bytes
     * (salt[0], pwd[0], salt[1], pwd[1], ...), followed by the cipher text.
     *
     * @param value The text to encrypt, or {@code null}.
     *
     * @return The BASE64 encoded cypher text, or {@code null} if {@code null} was given.
     */
    protected String encryptPBE(String value)
        throws GeneralSecurityException {

        String result = null;

        if (value != null) {

            byte[] data = getUtf8Bytes(value);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            SecureRandom sr = getSecureRandom();


            // Generate the salt
            byte[] salt = new byte[PBE_SALT_LENGTH];
            sr.nextBytes(salt);

            // Generate the password.
            byte[] passByte = new byte[PBE_PWD_LENGTH];
            sr.nextBytes(passByte);
            for (int i = 0; i < passByte.length; i++) {
                passByte[i] = (byte)((passByte[i] % 26) + 97);
            }
            char[] password = getAsciiChars(passByte);

            // Create PBE Cipher
            /*
             * Per PKCS #5, the password char[] must only contain ascii characters.
             * I.e., in the range ('\u0000' - '\u007f').
             */
            PBEKeySpec keyspec = new PBEKeySpec(password, salt, ITERATION_COUNT);
            SecretKey key = SecretKeyFactory.getInstance(PBE_ALG).generateSecret(keyspec);
            Cipher cipher = Cipher.getInstance(PBE_ALG);
            PBEParameterSpec paramspec = new PBEParameterSpec(salt, ITERATION_COUNT);
            cipher.init(Cipher.ENCRYPT_MODE, key, paramspec);

            // Interleave the salt and password into the stream
            for (int i = 0; i < salt.length; i++) {
                baos.write(salt[i]);
                baos.write(passByte[i]);
            }
            baos.write(passByte, salt.length, passByte.length - salt.length);

            // Encrypt the workload
            byte[] finalBytes = cipher.doFinal(data);

            // Write it to the stream
            try {
                baos.write(finalBytes);
            }
            catch (IOException impossible) {
                throw new AssertionError(impossible);
            }

            // Eliminate the password from memory.
            keyspec.clearPassword();

            // Convert the stream to a string, then close the stream.
            result = Base64.encodeBase64String(baos.toByteArray());

            try {
                baos.close();
            }
            catch (IOException e) {
                // Impossible, ByteArrayOutputStream throws no exceptions.
            }
        }

        return result;
    }

    /**
     * Retrieve the data from the encrypted string and return it 
     * in plain text form.
     * <p>
     * IMPL NOTE: The Cipher and generated keys are not thread safe, so we're using
     * a new instance of them to ensure thread safety.
     *
     * @param cryptValue The encrypted text to be decoded, or {@code null}.
     *
     * @return The decrypted representation of {@code cryptValue} or {@code null}
     *      if {@code null} was provided.
     * @see #encryptPBE(String) for information about how the crypt string stores
     *      its data.
     */
    protected String decryptPBE(String cryptValue)
        throws GeneralSecurityException {

        String result;

        if (cryptValue != null) {

            // Grab the entire string, including the decoration.
            String strippedCrypt = cryptValue;

            // Retrieve the string and the password out of their
            // 'lock box' in the cryptValue text.
            byte[] data = Base64.decodeBase64(strippedCrypt.getBytes(StandardCharsets.US_ASCII));

            if (data.length < PBE_SALT_LENGTH + PBE_PWD_LENGTH) {
                throw new IllegalArgumentException("Invalid Encrypted String");
            }

            byte[] passByte = new byte[PBE_PWD_LENGTH];
            byte[] salt = new byte[PBE_SALT_LENGTH];
            System.arraycopy(data, 16, passByte, PBE_SALT_LENGTH, 0);

            // Deinterleave the interleaved password and salt
            for (int i = 0; i < PBE_SALT_LENGTH; i++) {
                salt[i]     = data[i * 2];
                passByte[i] = data[i * 2 + 1];
            }

            char[] password = new String(passByte, StandardCharsets.UTF_8).toCharArray();

            // Create PBE Cipher
            /*
             * Per PKCS #5, the password char[] must only contain ascii characters.
             * I.e., in the range ('\u0000' - '\u007f').
             */
            PBEKeySpec keyspec = new PBEKeySpec(password, salt, ITERATION_COUNT);
            SecretKey key = SecretKeyFactory.getInstance(PBE_ALG).generateSecret(keyspec);
            PBEParameterSpec paramspec = new PBEParameterSpec(salt, ITERATION_COUNT);
            Cipher cipher = Cipher.getInstance(PBE_ALG);
            // Decrypt the string.
            cipher.init(Cipher.DECRYPT_MODE, key, paramspec);
            byte[] output = cipher.doFinal(data, 16, data.length - PBE_SALT_LENGTH - PBE_PWD_LENGTH);

            // Eliminate the password from memory.
            keyspec.clearPassword();

            // Convert to a string.
            result = new String(output, StandardCharsets.UTF_8);
        }
        else {
            result = cryptValue;
        }

        return result;
    }

    /**
     * Returns the contents of the UTF-8 byte[] representation of {@code value}.
     *
     * @param value The string to convert, non-null.
     *
     * @return The bytes.
     */
    private byte[] getUtf8Bytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns the chars of the US-ASCII representation of {@code value}.
     *
     * @param value The chars to convert, non-null.
     *
     * @return The chars.
     */
    private char[] getAsciiChars(byte[] value) {
        return new String(value, StandardCharsets.US_ASCII).toCharArray();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean usesAlg(String encrypted) {
        return encrypted.startsWith(getAlgPrefix() + "{");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getKeyName(String encoded) {
        return null;
    }
}
