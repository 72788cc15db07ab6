package com.torrotix.air.securedata;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

/**
 * Computes fingerprints of public keys (over their encoded form) and certificates (over their DER
 * encoding) with a digest algorithm, written as upper-case hex, either as colon-separated pairs
 * ("AB:CD:...") or dense ("ABCD...").
 */
public final class FingerPrinter {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private final String algorithm;
    private final boolean colons;

    private FingerPrinter(String algorithm, boolean colons) {
        this.algorithm = algorithm;
        this.colons = colons;
    }

    /**
     * MD5, colon-separated hex. Only for display of legacy fingerprints.
     */
    public static FingerPrinter hexMD5() {
        return new FingerPrinter("MD5", true);
    }

    /**
     * SHA-256, colon-separated hex (95 characters).
     */
    public static FingerPrinter hexSHA256() {
        return new FingerPrinter("SHA-256", true);
    }

    /**
     * SHA-256, dense hex (64 characters).
     */
    public static FingerPrinter denseHexSHA256() {
        return new FingerPrinter("SHA-256", false);
    }

    public String fingerprint(PublicKey key) {
        return fingerprint(key.getEncoded());
    }

    public String fingerprint(Certificate certificate)
    throws CertificateEncodingException {
        return fingerprint(certificate.getEncoded());
    }

    public String fingerprint(byte[] data) {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance(algorithm).digest(data);
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("digest algorithm unavailable: " + algorithm, e);
        }
        StringBuilder sb = new StringBuilder(digest.length * 3);
        for (int i = 0; i < digest.length; i++) {
            if (colons && i > 0) {
                sb.append(':');
            }
            sb.append(HEX[(digest[i] >> 4) & 0xF]);
            sb.append(HEX[digest[i] & 0xF]);
        }
        return sb.toString();
    }
}
