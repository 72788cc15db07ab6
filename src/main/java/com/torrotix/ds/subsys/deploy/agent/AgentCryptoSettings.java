/*
 * Holds the certificate pinned for one agent as a Base64 string, with two modification times: one
 * bumped whenever the stored certificate changes and one bumped only when the public key inside it
 * changes. setJMSCert and getJMSCert convert between X509Certificate and the stored string, and
 * setting a non-null certificate first checks the caller's permissions. The row shares its primary
 * key with the owning agent, and moveNetworkSecurityConfigTo hands the pinned certificate from one
 * settings object to another.
 */
package com.torrotix.ds.subsys.deploy.agent;

import com.torrotix.air.devilfish.agentcomm.PublicKeyPin;
import com.torrotix.air.securedata.BadBase64DataException;
import com.torrotix.air.securedata.Base64Codec;
import com.torrotix.commons.util.crypto.SecureEquals;
import com.torrotix.ds.persistence.RootAware;
import com.torrotix.ds.security.SecuritySchemaHelper;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.MapsId;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.apache.log4j.Logger;
import org.hibernate.annotations.Type;

@Entity
@Table(name="ds_agent_crypto_settings")
public class AgentCryptoSettings
    implements
        PublicKeyPin,
        Serializable,
        RootAware<Agent> {

    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(AgentCryptoSettings.class);

    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    private UUID id;

    @OneToOne(fetch=FetchType.LAZY, optional=false)
    @MapsId
    @JoinColumn(name="id")
    private Agent agent;

    @Lob
    @Column(name="cert")
    private String pinnedPublicKeyCertificate;

    @NotNull
    @Column(name="cert_modified_date")
    private long pinnedPublicKeyCertificateModifiedDate;

    @NotNull
    @Column(name="pubkey_modified_date")
    private long pinnedPublicKeyModifiedDate;

    protected AgentCryptoSettings() { }

    protected AgentCryptoSettings(Agent agent) {
        this.agent = agent;
        // Calling getClass makes a null agent fail with NullPointerException.
        agent.getClass();
    }

    @Override
    public Agent
    getRootEntity() {
        return getAgent();
    }

    public String
    getPinnedPublicKeyCertificate() {
        return pinnedPublicKeyCertificate;
    }

    public void
    setPinnedPublicKeyCertificate(
            final String pinnedPublicKeyCertificate) {
        this.pinnedPublicKeyCertificate = pinnedPublicKeyCertificate;
    }

    public long
    getPinnedPublicKeyModifiedDate() {
        return pinnedPublicKeyModifiedDate;
    }

    public void
    setPinnedPublicKeyModifiedDate(
            final long pinnedPublicKeyModifiedDate) {
        this.pinnedPublicKeyModifiedDate = pinnedPublicKeyModifiedDate;
    }

    public long
    getPinnedPublicKeyCertificateModifiedDate() {
        return pinnedPublicKeyCertificateModifiedDate;
    }

    public void
    setPinnedPublicKeyCertificateModifiedDate(
            final long pinnedPublicKeyCertificateModifiedDate) {
        this.pinnedPublicKeyCertificateModifiedDate = pinnedPublicKeyCertificateModifiedDate;
    }

    public void
    setJMSCert(
            X509Certificate cert)
                    throws CertificateException {

        // Permission checks apply only when pinning a certificate; passing null clears the pin
        // without them.
        if (cert != null) {
            SecuritySchemaHelper.getInstance().assertAction("Manage Security");
            getAgent().assertAction("Edit Basic Settings");
        }
        setPinnedPublicKeyX509Certificate(cert);
    }

    public X509Certificate
    getJMSCert()
            throws CertificateException {
        return getPinnedPublicKeyX509Certificate();
    }

    public void
    moveNetworkSecurityConfigTo(
            AgentCryptoSettings settingsToGain) {
        // Both objects get the same timestamp, and both dates are bumped on each side because the
        // string is copied without any comparison, even when the target already held the same
        // certificate.
        final long now = System.currentTimeMillis();

        settingsToGain.setPinnedPublicKeyCertificate(getPinnedPublicKeyCertificate());
        settingsToGain.setPinnedPublicKeyCertificateModifiedDate(now);
        settingsToGain.setPinnedPublicKeyModifiedDate(now);

        // Clearing the source after the copy means the certificate moves rather than being shared.
        setPinnedPublicKeyCertificate(null);
        setPinnedPublicKeyCertificateModifiedDate(now);
        setPinnedPublicKeyModifiedDate(now);
    }

    Agent
    getAgent() {
        return agent;
    }

    private X509Certificate
    getPinnedPublicKeyX509Certificate()
        throws CertificateException {

        final String certificate = getPinnedPublicKeyCertificate();

        // A string that decodes as Base64 but does not parse as X.509 makes generateCertificate
        // throw CertificateException.
        if (certificate == null) {
            return null;
        }

        // may throw BadBase64DataException
        final byte[] certBytes = Base64Codec.INSTANCE.decodeFromString(certificate);
        final CertificateFactory factory = CertificateFactory.getInstance("X.509");

        return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certBytes));
    }

    private void
    setPinnedPublicKeyX509Certificate(
            final X509Certificate pinnedPublicKeyCertificate)
                throws CertificateException {

        // Read before any setter runs, since both the null branch and the change check compare
        // against the currently stored value.
        final String oldCert = getPinnedPublicKeyCertificate();

        if(pinnedPublicKeyCertificate == null) {

            if (oldCert != null) {
                final long now = System.currentTimeMillis();

                setPinnedPublicKeyModifiedDate(now);
                setPinnedPublicKeyCertificateModifiedDate(now);

                setPinnedPublicKeyCertificate(null);
            }
        }
        else {
            final byte []bytes = pinnedPublicKeyCertificate.getEncoded();
            final String base64 = Base64Codec.INSTANCE.encodeToString(bytes);

            // Comparing Base64 strings detects an identical certificate; re-pinning the same one
            // changes no field and leaves both dates as they were.
            final boolean certChanged = !base64.equals(oldCert);

            if (certChanged) {

                final long now = System.currentTimeMillis();

                // Must run before setPinnedPublicKeyCertificate below, because isPublicKeyChanged
                // decodes the still-stored old certificate; a renewed certificate with the same
                // key bumps only the certificate date.
                if (isPublicKeyChanged(pinnedPublicKeyCertificate)) {
                    // it is a change only if the public key is different
                    setPinnedPublicKeyModifiedDate(now);
                }

                setPinnedPublicKeyCertificateModifiedDate(now);

                // no validation check for the certificate
                setPinnedPublicKeyCertificate(base64);
            }
        }
    }

    private boolean
    isPublicKeyChanged(
            final X509Certificate newCert) {

        X509Certificate oldCert;

        try {
            // Failure to decode the stored string, whether as Base64 or as a certificate, counts
            // as a key change rather than propagating, so a corrupt old value never blocks pinning
            // a new one.
            oldCert = getPinnedPublicKeyX509Certificate();
        }
        catch (BadBase64DataException | CertificateException e) {
            if (log.isDebugEnabled()) {
                log.debug(
                    String.format(
                        "Cannot decode old certificate for checking key change: id=%s msg=[%s]",
                        id, e.getMessage()
                    ),
                    e
                );
            }

            // assume it has changed
            return true;
        }

        if (oldCert == null) {
            // not set; therefore it has changed
            return true;
        }

        final PublicKey newKey = newCert.getPublicKey();
        final PublicKey oldKey = oldCert.getPublicKey();

        return !isSamePublicKey(newKey, oldKey);
    }

    private boolean
    isSamePublicKey(
            final PublicKey x, final PublicKey y) {

        final byte[] xBytes = x.getEncoded();
        final byte[] yBytes = y.getEncoded();

        // Keys count as the same only when their getEncoded bytes match under SecureEquals.
        return SecureEquals.secureEquals(xBytes, yBytes);
    }
}
