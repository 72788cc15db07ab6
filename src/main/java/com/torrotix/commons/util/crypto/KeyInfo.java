/*
 * Pairs a non-empty alias with a SecretKey and keeps the alias's UTF-8 bytes in a buffer, which
 * KeyInfoDatabase uses as its map key.
 */
package com.torrotix.commons.util.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKey;

public class KeyInfo {

    private final String alias;
    private final SecretKey key;
    private final ByteBuffer aliasBuf;

    public KeyInfo(String alias, SecretKey key) {
        if (alias.length() == 0) {
            throw new IllegalArgumentException("alias too short: " + alias.length());
        }
        this.alias = alias;
        this.key = key;
        // Rejects a null key with NullPointerException.
        key.getClass();
        aliasBuf = ByteBuffer.wrap(alias.getBytes(StandardCharsets.UTF_8));
    }

    public SecretKey getKey() {
        return key;
    }

    public String getKeyAlgorithm() {
        return key.getAlgorithm();
    }

    public String getAlias() {
        return alias;
    }

    public ByteBuffer getAliasBuf() {
        // The read-only view shares the stored bytes but has its own position, so callers cannot
        // alter the stored alias or its cursor.
        return aliasBuf.asReadOnlyBuffer();
    }
}
