/*
 * Declares channel or context attribute keys for the peer's certificate subject, certificate and
 * public key. The getters return null when a key is unset.
 */
package com.torrotix.air.devilfish.agentcomm;

import io.netty.util.AttributeKey;
import io.netty.util.AttributeMap;

import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public final class PinAttrs {

    /**
     * newInstance throws if the name already exists in Netty's attribute key pool, so these names
     * must stay unique.
     */
    public static final AttributeKey<X500Principal> PeerIdentity
            = AttributeKey.newInstance("PeerIdentity");

    public static final AttributeKey<X509Certificate> PeerCertificate
            = AttributeKey.newInstance("PeerCertificate");

    public static final AttributeKey<PublicKey> PeerPublicKey
            = AttributeKey.newInstance("PeerPublicKey");

    public static X500Principal getPeerIdentity(AttributeMap chOrCtx) {
        return chOrCtx.attr(PeerIdentity).get();
    }

    public static X509Certificate getPeerCertificate(AttributeMap chOrCtx) {
        return chOrCtx.attr(PeerCertificate).get();
    }

    public static PublicKey getPeerPublicKey(AttributeMap chOrCtx) {
        return chOrCtx.attr(PeerPublicKey).get();
    }

    /**
     * Returns "<unknown>" when no identity is set, otherwise the principal's distinguished name.
     */
    public static String getPeerName(AttributeMap chOrCtx) {
        X500Principal peer = getPeerIdentity(chOrCtx);
        if (peer == null) {
            return "<unknown>";
        }
        return peer.getName();
    }

    private PinAttrs() {}
}
