package com.torrotix.air.securedata;

import java.util.Arrays;

import javax.security.auth.Destroyable;

/**
 * A SecretContainer whose key can be wiped when it is no longer needed. After destroy, getSecret
 * throws IllegalStateException.
 */
public class SecretContainerDestroyable extends SecretContainer implements Destroyable {
    private volatile boolean destroyed;

    public SecretContainerDestroyable(byte[] secret, String cryptoSuite) {
        super(secret, cryptoSuite);
    }

    @Override
    public byte[] getSecret() {
        if (destroyed) {
            throw new IllegalStateException("secret destroyed");
        }
        return super.getSecret();
    }

    /**
     * Overwrites the key bits with zeros. Calling it again does nothing.
     */
    @Override
    public void destroy() {
        byte[] secret = getSecretArray();
        synchronized (secret) {
            Arrays.fill(secret, (byte) 0);
            destroyed = true;
        }
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }
}
