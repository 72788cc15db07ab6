/*
 * Combines a CipherAlgorithm and a MACAlgorithm into one authenticated scheme keyed by a single
 * secret. Encrypt and decrypt both first derive separate cipher and MAC keys from the secret
 * through the MAC. Encrypt then encrypts and tags, while decrypt verifies and then decrypts. The
 * derived keys are zeroed in finally blocks whatever the outcome. The secret's length must equal
 * the cipher's key length, which cipherKey enforces on every call.
 */
package com.torrotix.air.securedata.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SignatureException;
import java.util.Arrays;

/**
 * Encrypt-then-MAC over one cipher and one MAC algorithm. The suite is named
 * {@code <cipher>_<mac>}, for example AES128_HMACSHA256.
 * <p>
 * The secret is the cipher's key length long. Two keys are derived from it with the MAC algorithm:
 * the cipher key is the first key-length bytes of MAC(secret, "encryption") and the MAC key is
 * MAC(secret, "authentication"). The encrypted form is the cipher output followed by the MAC
 * computed over that output.
 */
public class CryptoSuiteImpl implements CryptoSuite {
    private static final byte[] ENC_LABEL = "encryption".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] MAC_LABEL = "authentication".getBytes(StandardCharsets.US_ASCII);

    private final CipherAlgorithm cipher;
    private final MACAlgorithm mac;
    private final String name;

    public CryptoSuiteImpl(CipherAlgorithm cipher, MACAlgorithm mac) {
        if (cipher == null || mac == null) {
            throw new NullPointerException();
        }
        this.cipher = cipher;
        this.mac = mac;
        this.name = cipher.getName() + "_" + mac.getName();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public CipherAlgorithm getCipherAlgorithm() {
        return cipher;
    }

    @Override
    public MACAlgorithm getMACAlgorithm() {
        return mac;
    }

    @Override
    public byte[] encrypt(byte[] secret, byte[] plain) throws GeneralSecurityException {
        byte[] encKey = cipherKey(secret);
        // The MAC key is the full MAC output, not truncated, so with HMACSHA256 it is 32 bytes
        // even for a 16-byte secret.
        byte[] macKey = mac.mac(secret, MAC_LABEL);
        try {
            byte[] body = cipher.encrypt(encKey, plain);
            byte[] tag = mac.mac(macKey, body);
            // With AES128_HMACSHA256, a 20-byte plain text gives a 48-byte cipher output plus a
            // 32-byte tag, 80 bytes in all.
            byte[] out = Arrays.copyOf(body, body.length + tag.length);
            System.arraycopy(tag, 0, out, body.length, tag.length);
            return out;
        }
        finally {
            Arrays.fill(encKey, (byte) 0);
            Arrays.fill(macKey, (byte) 0);
        }
    }

    @Override
    public byte[] decrypt(byte[] secret, byte[] encrypted) throws GeneralSecurityException {
        int tagLen = mac.getMACLength();
        // The input is too short to hold a tag, and without this check the range copies below
        // would get a negative index.
        if (encrypted.length < tagLen) {
            throw new SignatureException("encrypted data too short");
        }
        byte[] encKey = cipherKey(secret);
        byte[] macKey = mac.mac(secret, MAC_LABEL);
        try {
            byte[] body = Arrays.copyOfRange(encrypted, 0, encrypted.length - tagLen);
            byte[] tag = Arrays.copyOfRange(encrypted, encrypted.length - tagLen, encrypted.length);
            // The tag is verified before any decryption. Data made under a wrong secret, or
            // altered anywhere, fails here with SignatureException instead of reaching the cipher.
            if (!MessageDigest.isEqual(tag, mac.mac(macKey, body))) {
                throw new SignatureException("MAC check failed: wrong secret or altered data");
            }
            return cipher.decrypt(encKey, body);
        }
        finally {
            Arrays.fill(encKey, (byte) 0);
            Arrays.fill(macKey, (byte) 0);
        }
    }

    private byte[] cipherKey(byte[] secret) throws GeneralSecurityException {
        if (secret.length != cipher.getKeyLength()) {
            throw new java.security.InvalidKeyException(String.format(
                    "%s needs a %d-byte secret, got %d bytes", name, cipher.getKeyLength(), secret.length));
        }
        byte[] derived = mac.mac(secret, ENC_LABEL);
        // This guards pairings whose MAC output is shorter than the cipher key. AES256 needs a
        // 32-byte key, which HMACSHA256's 32-byte output just covers.
        if (derived.length < cipher.getKeyLength()) {
            throw new java.security.InvalidKeyException("MAC output shorter than the cipher key");
        }
        byte[] key = Arrays.copyOf(derived, cipher.getKeyLength());
        Arrays.fill(derived, (byte) 0);
        return key;
    }

    @Override
    public String toString() {
        return name;
    }
}
