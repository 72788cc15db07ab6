/*
 * Persisted agent maintenance task of type ADD_SERVER_PIN that records a server certificate pin
 * for an agent. It stores the host and alias, the unknown-host flag, and values read from an X.509
 * certificate. The public constructor derives SHA-256 fingerprints of the certificate's public key
 * and of the whole certificate through X509CertificateHelper. It also copies the subject, issuer
 * and validity bounds, keeping those values and not the certificate itself. The protected setters
 * reject null object values, matching the non-null columns.
 */
package com.torrotix.ds.subsys.deploy.agent;

import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.HostName;
import com.torrotix.air.devilfish.jms.secure.registration.SHA256Hash;
import com.torrotix.air.devilfish.jms.secure.registration.X509CertificateHelper;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Entity
@Table(name = "ds_agent_add_pin_task")
public class AgentAddServerPinTask extends AgentMaintenanceTask {

    @Column(name = "alias", nullable = false)
    @Length(max = 255)
    private String alias;

    @Column(name = "host", nullable = false)
    @Type(type = "com.torrotix.ds.persistence.types.HostNameType")
    private HostName host;

    /**
     * Hibernate's yes_no type stores the boolean as a Y or N character.
     */
    @Column(name = "allow_unknown_host", nullable = false)
    @Type(type = "yes_no")
    private boolean allowUnknownHost;

    @Column(name = "pubkey_fp", nullable = false)
    @Type(type = "com.torrotix.ds.persistence.types.SHA256HashType")
    private SHA256Hash publicKeyFingerprint;

    @Column(name = "cert_fp", nullable = false)
    @Type(type = "com.torrotix.ds.persistence.types.SHA256HashType")
    private SHA256Hash certificateFingerprint;

    @Column(name = "subject", nullable = false)
    @Length(max = 255)
    private String subject;

    @Column(name = "issuer", nullable = false)
    @Length(max = 255)
    private String issuer;

    /**
     * Epoch milliseconds taken from the certificate's notBefore; notAfter below is filled the same
     * way.
     */
    @Column(name = "not_before", nullable = false)
    private long notBefore;

    @Column(name = "not_after", nullable = false)
    private long notAfter;

    /**
     * for hibernate
     */
    protected AgentAddServerPinTask() {
        // Used when Hibernate loads a row; fields stay unset until it fills them.
        super();
    }

    public AgentAddServerPinTask(Agent pAgent, AgentCommand pCommand, HostName pHost, String pAlias,
            boolean pAllowUnknownHost, X509Certificate pServerCert) {
        super(pAgent, pCommand);

        try {
            // The helper's fingerprint calls can throw CertificateException. That exception is
            // rethrown unchecked, with the alias added to the message.
            X509CertificateHelper certHelper = new X509CertificateHelper(pServerCert);

            // A null host, alias or fingerprint makes its setter throw NullPointerException, which
            // is not wrapped by the catch below.
            setHost(pHost);
            setAlias(pAlias);
            setAllowUnknownHost(pAllowUnknownHost);
            setPublicKeyFingerprint(certHelper.createPublicKeySHA256Fingerprint());
            setCertificateFingerprint(certHelper.createSHA256Fingerprint());
            // X500Principal.getName() returns the distinguished name in RFC 2253 string form.
            setSubject(pServerCert.getSubjectX500Principal().getName());
            setIssuer(pServerCert.getIssuerX500Principal().getName());
            // Date.getTime() converts the validity bounds to epoch milliseconds.
            setNotBefore(pServerCert.getNotBefore().getTime());
            setNotAfter(pServerCert.getNotAfter().getTime());
        }
        catch (CertificateException e) {
            throw new RuntimeException(String.format("error creating cert fingerprint: alias=[%s]", pAlias), e);
        }
    }

    public String getAlias() {
        return alias;
    }

    protected void setAlias(String pAlias) {
        Objects.requireNonNull(pAlias);
        this.alias = pAlias;
    }

    public HostName getHost() {
        return host;
    }

    protected void setHost(HostName pHost) {
        Objects.requireNonNull(pHost);
        this.host = pHost;
    }

    public SHA256Hash getPublicKeyFingerprint() {
        return publicKeyFingerprint;
    }

    protected void setPublicKeyFingerprint(SHA256Hash pPublicKeyFingerprint) {
        Objects.requireNonNull(pPublicKeyFingerprint);
        this.publicKeyFingerprint = pPublicKeyFingerprint;
    }

    public SHA256Hash getCertificateFingerprint() {
        return certificateFingerprint;
    }

    protected void setCertificateFingerprint(SHA256Hash pCertificateFingerprint) {
        Objects.requireNonNull(pCertificateFingerprint);
        this.certificateFingerprint = pCertificateFingerprint;
    }

    public String getSubject() {
        return subject;
    }

    protected void setSubject(String pSubject) {
        Objects.requireNonNull(pSubject);
        this.subject = pSubject;
    }

    public String getIssuer() {
        return issuer;
    }

    protected void setIssuer(String pIssuer) {
        Objects.requireNonNull(pIssuer);
        this.issuer = pIssuer;
    }

    public long getNotBefore() {
        return notBefore;
    }

    protected void setNotBefore(long pNotBefore) {
        this.notBefore = pNotBefore;
    }

    public long getNotAfter() {
        return notAfter;
    }

    protected void setNotAfter(long pNotAfter) {
        this.notAfter = pNotAfter;
    }

    public boolean isAllowUnknownHost() {
        return allowUnknownHost;
    }

    protected void setAllowUnknownHost(boolean pAllowUnknownHost) {
        this.allowUnknownHost = pAllowUnknownHost;
    }

    @Override
    public TaskType getType() {
        // The constant identifies this task subclass to code handling AgentMaintenanceTask.
        return TaskType.ADD_SERVER_PIN;
    }
}
