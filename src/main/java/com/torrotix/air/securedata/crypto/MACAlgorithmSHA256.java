/*
 * Wraps the JCA HmacSHA256 Mac behind the MACAlgorithm interface. The constructor probes for it so
 * a missing provider fails early. Each mac call builds and keys a fresh Mac, so no Mac state is
 * shared between calls or threads.
 */
package com.torrotix.air.securedata.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA256: 32-byte MACs.
 */
public class MACAlgorithmSHA256 implements MACAlgorithm {
    public static final String NAME = "HMACSHA256";
    private static final String JCA_NAME = "HmacSHA256";

    /**
     * @throws GeneralSecurityException if this JVM has no HmacSHA256
     */
    public MACAlgorithmSHA256() throws GeneralSecurityException {
        Mac.getInstance(JCA_NAME);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public int getMACLength() {
        return 32;
    }

    @Override
    public byte[] mac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(JCA_NAME);
        mac.init(new SecretKeySpec(key, JCA_NAME));
        return mac.doFinal(data);
    }
}
