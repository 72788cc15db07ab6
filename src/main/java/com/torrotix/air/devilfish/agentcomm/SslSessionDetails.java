/*
 * Captures the negotiated cipher suite, protocol, peer X.500 identity and peer X.509 certificate
 * chain of a TLS session in an immutable value, and derives display forms of the peer's name and
 * public key from them. Values come from createFromSSLSession, which reads a live SSLSession once,
 * or from createEmpty, which stands for no session. The derived getters build on each other: the
 * public key comes from the first certificate in the chain, and the fingerprint and the hex string
 * are built from that key. The name and hex-string getters return "<unknown>" when their data is
 * absent.
 */
package com.torrotix.air.devilfish.agentcomm;

import com.torrotix.air.securedata.FingerPrinter;

import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.security.auth.x500.X500Principal;

public class SslSessionDetails {
    private final SSLSession session;
    private final String cipherSuite;
    private final String protocol;
    private final X500Principal peerPrincipal;
    private final List<X509Certificate> peerCertificateChain;

    /**
     * No session: session, cipher, protocol and principal are null and the chain is empty, so
     * getPeerCertificate returns null and getPeerName and getPeerPublicKeyString return
     * "<unknown>".
     */
    public static SslSessionDetails createEmpty() {
        return new SslSessionDetails(
                null,
                null,
                null,
                null,
                Collections.emptyList());
    }

    public static SslSessionDetails createFromSSLSession(SSLSession session) {
        String cipherSuite = session.getCipherSuite();
        String protocol = session.getProtocol();

        Principal principal = null;
        Certificate[] chain = null;
        // session must be non-null. getPeerPrincipal throws SSLPeerUnverifiedException when the
        // peer was not authenticated, and because it runs first, getPeerCertificates is then never
        // called and both principal and chain stay null.
        try {
            principal = session.getPeerPrincipal();
            chain = session.getPeerCertificates();
        } catch (SSLPeerUnverifiedException e) {
            // no-op: not-found means that we'll leave those vars unset
        }

        X500Principal peerPrincipal = null;
        // A principal of any other type is dropped, so peerPrincipal is null rather than a
        // non-X.500 identity.
        if (principal instanceof X500Principal) {
            peerPrincipal = (X500Principal) principal;
        }

        List<X509Certificate> certs = new ArrayList<>();
        if(chain != null) {
            for (Certificate c : chain) {
                // All or nothing: one non-X.509 entry clears what was gathered and ends the loop,
                // so the stored chain is either fully X.509 or empty.
                if (!(c instanceof X509Certificate)) {
                    certs.clear();
                    break;
                }
                certs.add((X509Certificate) c);
            }
        }

        return new SslSessionDetails(
                session,
                cipherSuite,
                protocol,
                peerPrincipal,
                certs);
    }

    public SslSessionDetails(
            SSLSession session,
            String cipherSuite,
            String protocol,
            X500Principal peerPrincipal,
            List<X509Certificate> peerCertificateChain) {
        this.session = session;
        this.cipherSuite = cipherSuite;
        this.protocol = protocol;
        this.peerPrincipal = peerPrincipal;
        // Copied into an unmodifiable list, so later changes to the caller's list don't show here
        // and callers of the getter can't modify it; a null list fails here.
        this.peerCertificateChain =
                Collections.unmodifiableList(new ArrayList<>(peerCertificateChain));
    }

    public SSLSession getSession() {
        return session;
    }

    public String getCipherSuite() {
        return cipherSuite;
    }

    public String getProtocol() {
        return protocol;
    }

    public X500Principal getPeerPrincipal() {
        return peerPrincipal;
    }

    public List<X509Certificate> getPeerCertificateChain() {
        return peerCertificateChain;
    }

    public X509Certificate getPeerCertificate() {
        if (peerCertificateChain.isEmpty()) {
            return null;
        } else {
            // An SSLSession reports the peer's own certificate first in its chain, so index 0 is
            // the peer's end-entity certificate.
            return peerCertificateChain.get(0);
        }
    }

    public PublicKey getPeerPublicKey() {
        X509Certificate c = getPeerCertificate();
        if (c == null) {
            return null;
        } else {
            return c.getPublicKey();
        }
    }

    public String getPeerName() {
        X500Principal peer = getPeerPrincipal();
        if(peer == null) {
            return "<unknown>";
        }
        return peer.getName();
    }

    public String getPeerPublicKeyFingerprint() {
        return FingerPrinter.hexSHA256().fingerprint(getPeerPublicKey());
    }

    public String getPeerPublicKeyString() {
        PublicKey pubkey = getPeerPublicKey();
        byte[] bytes;
        // The length check also guards substring(1) below, which would throw on an empty string.
        if (pubkey == null || ((bytes = pubkey.getEncoded()).length == 0)) {
            return "<unknown>";
        }
        Formatter fmt = new Formatter();
        try {
            for (byte b : bytes) {
                fmt.format(":%02X", b);
            }
            // Each byte was written as ":XX" in uppercase hex, and the leading colon is cut here,
            // so bytes 0x0A, 0xFF give "0A:FF".
            return fmt.toString().substring(1);
        } finally {
            fmt.close();
        }
    }
}
