/*
 * Holds a client certificate chain with its authentication type as an immutable value. The
 * constructor and getChain copy the array, so changes to a caller's array never reach the stored
 * chain. Equality and hashing compare the certificates element by element plus the auth type.
 */
package com.torrotix.commons.util.ssl;

import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * A certificate chain with the authentication type it was presented with.
 */
public class StoredX509Cert {

    private final X509Certificate[] chain;
    private final String authType;

    public StoredX509Cert(X509Certificate[] chain, String authType) {
        // A null chain becomes an empty array, so getCertificate and toString can index and test
        // length without null checks.
        this.chain = chain == null ? new X509Certificate[0] : chain.clone();
        this.authType = authType;
    }

    public X509Certificate[] getChain() {
        return chain.clone();
    }

    /** The end-entity certificate, or null for an empty chain. */
    public X509Certificate getCertificate() {
        return chain.length == 0 ? null : chain[0];
    }

    public String getAuthType() {
        return authType;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StoredX509Cert)) {
            return false;
        }
        StoredX509Cert other = (StoredX509Cert) obj;
        // Arrays.equals compares the certificates pairwise with equals. Two chains of the same
        // certificates in a different order are therefore unequal.
        return Arrays.equals(chain, other.chain)
                && (authType == null ? other.authType == null : authType.equals(other.authType));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(chain) * 31 + (authType == null ? 0 : authType.hashCode());
    }

    @Override
    public String toString() {
        X509Certificate cert = getCertificate();
        return "StoredX509Cert[" + (cert == null ? "empty" : cert.getSubjectX500Principal().getName())
                + ", authType=" + authType + "]";
    }
}
