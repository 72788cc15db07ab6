/*
 * Implements the CipherAlgorithm contract with AES/CBC/PKCS5Padding for a key length chosen by the
 * subclass. Each encryption draws a fresh random IV and puts it in front of the result, so decrypt
 * can recover it from the input alone. The key length is checked against the configured size
 * before every operation. A new Cipher is built per call, so the only state shared between calls
 * is the SecureRandom.
 */
package com.torrotix.air.securedata.crypto;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in CBC mode with PKCS#5 padding. The encrypted form is the 16-byte random IV followed by the
 * cipher text.
 */
abstract class AbstractCipherAlgorithmAES implements CipherAlgorithm {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private final String name;
    private final int keyLength;
    private final SecureRandom random = new SecureRandom();

    /**
     * @throws GeneralSecurityException if this JVM cannot do AES/CBC with keys of this length
     */
    AbstractCipherAlgorithmAES(String name, int keyLength) throws GeneralSecurityException {
        this.name = name;
        this.keyLength = keyLength;
        // This trial initialisation makes a JVM that lacks AES/CBC or this key size fail at
        // construction rather than on first use.
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[keyLength], "AES"),
                new IvParameterSpec(new byte[IV_LENGTH]));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getKeyLength() {
        return keyLength;
    }

    @Override
    public byte[] encrypt(byte[] key, byte[] plain) throws GeneralSecurityException {
        checkKey(key);
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(plain);
        // The output length is 16 plus the padded body: a 20-byte plain text pads to 32 bytes,
        // giving 48, and an empty one gives 16 + 16 = 32.
        byte[] out = new byte[IV_LENGTH + body.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(body, 0, out, IV_LENGTH, body.length);
        return out;
    }

    @Override
    public byte[] decrypt(byte[] key, byte[] encrypted) throws GeneralSecurityException {
        checkKey(key);
        // Input shorter than the IV cannot hold one, and a body that is not a multiple of 16 bytes
        // after the IV is left for doFinal to reject.
        if (encrypted.length < IV_LENGTH) {
            throw new BadPaddingException("encrypted data too short");
        }
        byte[] iv = Arrays.copyOfRange(encrypted, 0, IV_LENGTH);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(encrypted, IV_LENGTH, encrypted.length - IV_LENGTH);
    }

    private void checkKey(byte[] key) throws GeneralSecurityException {
        if (key.length != keyLength) {
            throw new java.security.InvalidKeyException(
                    String.format("%s needs a %d-byte key, got %d bytes", name, keyLength, key.length));
        }
    }
}
