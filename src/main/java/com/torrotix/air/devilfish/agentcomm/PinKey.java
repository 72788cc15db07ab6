/*
 * Identifies a pin by the encoded bytes of a public key. Two certificates carrying the same key
 * therefore give equal keys. The hash is computed once from those bytes.
 */
package com.torrotix.air.devilfish.agentcomm;

import static java.util.Objects.requireNonNull;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

final class PinKey {
    private final byte[] bytes;
    private final int hash;

    static PinKey of(X509Certificate cert) {
        return of(cert.getPublicKey());
    }

    static PinKey of(PublicKey publicKey) {
        return new PinKey(publicKey);
    }

    private PinKey(PublicKey key) {
        // getEncoded returns null for a key with no encoding; such a key is rejected here with a
        // NullPointerException.
        this.bytes = requireNonNull(key.getEncoded());
        this.hash = Arrays.hashCode(bytes);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PinKey) {
            PinKey rhs = (PinKey) obj;
            return Arrays.equals(bytes, rhs.bytes);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return hash;
    }
}
