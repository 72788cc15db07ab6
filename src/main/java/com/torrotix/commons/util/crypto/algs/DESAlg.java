/*
 * Encrypts a string under a fresh random key and IV, then packs key, IV and cipher text into one
 * Base64 string. Decode splits that string again at the same fixed offsets, so the two methods
 * must change together. Each value carries everything needed to decode it, and null passes through
 * both methods unchanged.
 */
package com.torrotix.commons.util.crypto.algs;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Legacy single-DES obfuscation, in the manner of {@link PBEAlg}: each value carries its own random
 * key. The encoded form is BASE64(key (8 bytes) | IV (8 bytes) | DES/CBC/PKCS5Padding cipher text).
 * It only hides values from casual reading; it is kept so that "des{...}" values still decode.
 */
public class DESAlg extends AbstractCryptAlgorithm {

    private static final String KEY_ALG = "DES";
    private static final String TRANSFORMATION = "DES/CBC/PKCS5Padding";
    private static final int KEY_LENGTH = 8;
    private static final int IV_LENGTH = 8;

    @Override
    public String getAlgPrefix() {
        return "des";
    }

    @Override
    public boolean isSupported() {
        // Only probes the provider; false means encode and decode would throw at
        // Cipher.getInstance.
        try {
            Cipher.getInstance(TRANSFORMATION);
            return true;
        }
        catch (GeneralSecurityException e) {
            return false;
        }
    }

    @Override
    public String encode(String value) throws GeneralSecurityException {
        if (value == null) {
            return null;
        }
        // Uses the inherited random source when one is set, otherwise a new one for this call.
        SecureRandom sr = getSecureRandom() != null ? getSecureRandom() : new SecureRandom();
        byte[] keyBytes = new byte[KEY_LENGTH];
        sr.nextBytes(keyBytes);
        byte[] iv = new byte[IV_LENGTH];
        sr.nextBytes(iv);

        SecretKey key = new SecretKeySpec(keyBytes, KEY_ALG);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(getUtf8Bytes(value));

        // PKCS5 padding rounds up to whole 8-byte blocks: "abc" (3 UTF-8 bytes) encrypts to 8
        // bytes, so the result is 8 + 8 + 8 = 24 bytes.
        byte[] result = new byte[KEY_LENGTH + IV_LENGTH + encrypted.length];
        System.arraycopy(keyBytes, 0, result, 0, KEY_LENGTH);
        System.arraycopy(iv, 0, result, KEY_LENGTH, IV_LENGTH);
        System.arraycopy(encrypted, 0, result, KEY_LENGTH + IV_LENGTH, encrypted.length);
        return encodeBase64String(result);
    }

    @Override
    public String decode(String encoded) throws GeneralSecurityException {
        if (encoded == null) {
            return null;
        }
        byte[] data = decodeBase64(encoded);
        // The shortest valid payload is key, IV and one padding block, 24 bytes. An empty string
        // encodes to exactly that, so anything shorter is rejected before the cipher runs.
        if (data.length < KEY_LENGTH + IV_LENGTH + 8) {
            throw new IllegalArgumentException("Invalid Encrypted String");
        }
        SecretKey key = new SecretKeySpec(data, 0, KEY_LENGTH, KEY_ALG);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, KEY_LENGTH, IV_LENGTH));
        // Cipher text starts at byte 16. A tail whose length is not a multiple of 8 makes doFinal
        // throw.
        byte[] plain = cipher.doFinal(data, KEY_LENGTH + IV_LENGTH, data.length - KEY_LENGTH - IV_LENGTH);
        return toUTF8String(plain);
    }
}
