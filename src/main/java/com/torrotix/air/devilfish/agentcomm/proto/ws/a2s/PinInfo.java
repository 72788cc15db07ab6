/*
 * A value describing one pinned public key: the host, the SHA-256 fingerprints of the key and
 * certificate, and the certificate's subject, issuer and validity bounds. Equality and hashing
 * cover all seven fields, so two instances holding the same data compare equal and hash alike, for
 * example in sets or as map keys. clone, inherited from CloneableInfo, copies fields shallowly, so
 * a clone shares its host and fingerprint objects with its source.
 */
package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

import com.torrotix.air.devilfish.jms.secure.registration.SHA256Hash;

import java.util.Objects;

/**
 * Describes one pinned server public key held by an agent: the host it is pinned for, the SHA-256
 * fingerprints of the public key and of the certificate it came from, and that certificate's
 * subject, issuer and validity period (milliseconds since the epoch).
 */
public class PinInfo
        extends CloneableInfo<PinInfo> {

    // ===== instance data =====
    private HostName host;
    private SHA256Hash publicKeyFingerprint;
    private SHA256Hash certificateFingerprint;
    private String subject;
    private String issuer;
    /**
     * Both bounds are primitive longs, so an unset bound reads 0, and two unset bounds count as
     * equal.
     */
    private long notBefore;
    private long notAfter;

    // ===== public methods =====
    public HostName getHost() {
        return host;
    }

    public void setHost(HostName host) {
        this.host = host;
    }

    public SHA256Hash getPublicKeyFingerprint() {
        return publicKeyFingerprint;
    }

    public void setPublicKeyFingerprint(SHA256Hash publicKeyFingerprint) {
        this.publicKeyFingerprint = publicKeyFingerprint;
    }

    public SHA256Hash getCertificateFingerprint() {
        return certificateFingerprint;
    }

    public void setCertificateFingerprint(SHA256Hash certificateFingerprint) {
        this.certificateFingerprint = certificateFingerprint;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public long getNotBefore() {
        return notBefore;
    }

    public void setNotBefore(long notBefore) {
        this.notBefore = notBefore;
    }

    public long getNotAfter() {
        return notAfter;
    }

    public void setNotAfter(long notAfter) {
        this.notAfter = notAfter;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PinInfo)) {
            return false;
        }
        PinInfo other = (PinInfo) obj;
        // The two longs are compared with ==, and the object fields with Objects.equals, which
        // treats two nulls as equal; the instanceof test also admits subclasses of PinInfo.
        return notBefore == other.notBefore
                && notAfter == other.notAfter
                && Objects.equals(host, other.host)
                && Objects.equals(publicKeyFingerprint, other.publicKeyFingerprint)
                && Objects.equals(certificateFingerprint, other.certificateFingerprint)
                && Objects.equals(subject, other.subject)
                && Objects.equals(issuer, other.issuer);
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the two longs and mixes exactly the fields that equals compares, so
        // equal instances produce equal hashes.
        return Objects.hash(host, publicKeyFingerprint, certificateFingerprint, subject, issuer,
                notBefore, notAfter);
    }

    @Override
    public String toString() {
        // Fingerprints are printed through their own toString, or as "null"; host, subject and
        // issuer are bracketed so empty or space-padded values stay visible.
        return String.format("{host=[%s] pubKeyFp=%s certFp=%s subject=[%s] issuer=[%s] notBefore=%d notAfter=%d}",
                host, publicKeyFingerprint, certificateFingerprint, subject, issuer, notBefore, notAfter);
    }
}
