/*
 * Persists a pinned server identity for an agent: one row per agent metadata, host and public key
 * fingerprint, together with the certificate details recorded for that pin. Those three identity
 * values form a composite primary key, and the nested Key class mirrors them as Hibernate's id
 * class, so both compare and hash on the same three values. A new pin is built from a PinInfo, and
 * later calls to updateFromPinInfo refresh the certificate fields while the key stays fixed. The
 * version column makes a concurrent update of the same pin fail instead of silently overwriting
 * another.
 */
package com.torrotix.ds.subsys.deploy.agent;

import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.HostName;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.PinInfo;
import com.torrotix.air.devilfish.jms.secure.registration.SHA256Hash;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Entity
@Table(name = "ds_agent_server_pin")
@IdClass(AgentServerPin.Key.class)
public class AgentServerPin {
    public static class Key implements Serializable {
        private static final long serialVersionUID = 1L;

        @Type(type = "uuid-char")
        private UUID metadata;

        @Type(type = "com.torrotix.ds.persistence.types.HostNameType")
        private HostName host;

        @Type(type = "com.torrotix.ds.persistence.types.SHA256HashType")
        private SHA256Hash publicKeyFingerprint;

        // Required by Hibernate, but shouldn't be used otherwise.
        protected Key() {
        }

        /**
         * All three parts are required, so equals, hashCode and toString never meet a null here;
         * only the protected no-argument constructor leaves them unset.
         */
        public Key(UUID metadata, HostName host, SHA256Hash publicKeyFingerprint) {
            this.metadata = Objects.requireNonNull(metadata);
            this.host = Objects.requireNonNull(host);
            this.publicKeyFingerprint = Objects.requireNonNull(publicKeyFingerprint);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (obj instanceof Key) {
                Key rhs = (Key) obj;
                return getMetadata().equals(rhs.getMetadata())
                    && getHost().equals(rhs.getHost())
                    && getPublicKeyFingerprint().equals(rhs.getPublicKeyFingerprint());
            }

            return false;
        }

        @Override
        public int hashCode() {
            // Hashes the same three parts that equals compares, in the same order, so equal keys
            // hash alike; parts hashing to 1, 2 and 3 give ((1*31+1)*31+2)*31+3 = 30817.
            int h = 1;

            h = h * 31 + getMetadata().hashCode();
            h = h * 31 + getHost().hashCode();
            h = h * 31 + getPublicKeyFingerprint().hashCode();

            return h;
        }

        @Override
        public String toString() {
            return String.format("%s.%s{id=%s host=[%s] pubkeyfp=%s}",
                    getClass().getEnclosingClass().getSimpleName(),
                    getClass().getSimpleName(),
                    getMetadata(),
                    getHost(),
                    getPublicKeyFingerprint());
        }

        public UUID getMetadata() {
            return this.metadata;
        }

        public HostName getHost() {
            return this.host;
        }

        public SHA256Hash getPublicKeyFingerprint() {
            return this.publicKeyFingerprint;
        }
    }

    @Id
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "metadata_id", nullable = false)
    private AgentMetadata metadata;

    @Id
    @Column(name = "host", nullable = false)
    @Type(type = "com.torrotix.ds.persistence.types.HostNameType")
    private HostName host;

    @Id
    @Column(name = "pubkey_fp", nullable = false)
    @Type(type = "com.torrotix.ds.persistence.types.SHA256HashType")
    private SHA256Hash publicKeyFingerprint;

    /**
     * Supports optimistic locking (in lieu of pessimistic locking).
     */
    @Version
    @Column(name = "version", nullable = false)
    private int version;

    /**
     * This and the certificate fields below are not part of the key, so they can change for an
     * existing pin through updateFromPinInfo.
     */
    @Column(name = "cert_fp", nullable = false)
    @Type(type = "com.torrotix.ds.persistence.types.SHA256HashType")
    private SHA256Hash certificateFingerprint;

    @Column(name = "subject", nullable = false)
    @Length(max = 255)
    private String subject;

    @Column(name = "issuer", nullable = false)
    @Length(max = 255)
    private String issuer;

    @Column(name = "not_before", nullable = false)
    private long notBefore;

    @Column(name = "not_after", nullable = false)
    private long notAfter;

    // Required by Hibernate, but shouldn't be used otherwise.
    protected AgentServerPin() {
    }

    /**
     * Takes the key parts from the PinInfo and then fills the certificate fields, so a pin built
     * this way never starts with null certificate data; a PinInfo lacking any required value
     * throws NullPointerException.
     */
    public AgentServerPin(AgentMetadata metadata, PinInfo info) {
        this(metadata, info.getHost(), info.getPublicKeyFingerprint());
        updateFromPinInfo(info);
    }

    /**
     * Sets only the key, leaving the certificate fields null; they must be set before the row is
     * saved because their columns are declared not nullable.
     */
    protected AgentServerPin(AgentMetadata metadata, HostName host, SHA256Hash publicKeyFingerprint) {
        this.metadata = Objects.requireNonNull(metadata);
        this.host = Objects.requireNonNull(host);
        this.publicKeyFingerprint = Objects.requireNonNull(publicKeyFingerprint);
    }

    /**
     * Equality rests on the key alone, so two instances of the same pin are equal even when their
     * certificate data differs.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj instanceof AgentServerPin) {
            AgentServerPin rhs = (AgentServerPin) obj;
            return getMetadata().equals(rhs.getMetadata())
                && getHost().equals(rhs.getHost())
                && getPublicKeyFingerprint().equals(rhs.getPublicKeyFingerprint());
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Same formula and part order as Key.hashCode, so the hash stays stable while the
        // certificate fields change.
        int h = 1;

        h = h * 31 + getMetadata().hashCode();
        h = h * 31 + getHost().hashCode();
        h = h * 31 + getPublicKeyFingerprint().hashCode();

        return h;
    }

    @Override
    public String toString() {
        // Leaves out the metadata, so printing a pin never touches the lazily loaded association.
        return String.format("AgentServerPin{host=%s pubkeyfp=%s}",
                getHost(),
                getPublicKeyFingerprint());
    }

    public HostName getHost() {
        return this.host;
    }

    public SHA256Hash getPublicKeyFingerprint() {
        return this.publicKeyFingerprint;
    }

    public SHA256Hash getCertificateFingerprint() {
        return this.certificateFingerprint;
    }

    public void setCertificateFingerprint(SHA256Hash v) {
        this.certificateFingerprint = Objects.requireNonNull(v);
    }

    public String getSubject() {
        return this.subject;
    }

    public void setSubject(String v) {
        this.subject = Objects.requireNonNull(v);
    }

    public String getIssuer() {
        return this.issuer;
    }

    public void setIssuer(String v) {
        this.issuer = Objects.requireNonNull(v);
    }

    public long getNotBefore() {
        return this.notBefore;
    }

    public void setNotBefore(long v) {
        this.notBefore = v;
    }

    public long getNotAfter() {
        return this.notAfter;
    }

    public void setNotAfter(long v) {
        this.notAfter = v;
    }

    protected AgentMetadata getMetadata() {
        return this.metadata;
    }

    protected int getVersion() {
        return this.version;
    }

    public void updateFromPinInfo(PinInfo info) {
        // Reads and null-checks every value before setting any of them, so a PinInfo missing a
        // field throws and leaves this pin unchanged rather than half updated.
        final SHA256Hash certificateFingerprint = Objects.requireNonNull(info.getCertificateFingerprint());
        final String subject = Objects.requireNonNull(info.getSubject());
        final String issuer = Objects.requireNonNull(info.getIssuer());
        final long notBefore = info.getNotBefore();
        final long notAfter = info.getNotAfter();

        setCertificateFingerprint(certificateFingerprint);
        setSubject(subject);
        setIssuer(issuer);
        setNotBefore(notBefore);
        setNotAfter(notAfter);
    }
}
