/*
 * Persistent record of a relay, mapped to the ds_agent_relay table and protected by a security
 * resource whose name always matches the relay's name. It holds an identity (a generated UUID and
 * an endpoint id), the details the relay reports (version, hostnames, JMS port, status, last
 * contact time), pinned public key data with its modification times, and the communication mode.
 * The agent counts are computed by the database from ds_agent rows whose relay_id equals this
 * endpoint id, so they are read-only here. A one-to-one test result row shares the relay's primary
 * key and holds the raw reply to a connectivity test.
 */
package com.torrotix.ds.subsys.deploy.relay;

import com.torrotix.air.devilfish.agentcomm.PublicKeyPin;
import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.ds.security.SecuredAbstractEntity;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.security.SecurityResource;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Formula;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * A relay
 */
@Entity
@Table(name = "ds_agent_relay")
public class Relay extends SecuredAbstractEntity implements PublicKeyPin {
    /**
     * Stored by name (EnumType.STRING), so renaming a constant would leave existing rows
     * unreadable.
     */
    public enum RelayStatus {
        ONLINE,
        OFFLINE;
    }

    /**
     * Stored by ordinal, so JMS is 0 and Web is 1. Reordering the constants, or inserting one
     * before Web, changes what existing rows mean.
     */
    public enum RelayCommunicationType {
        JMS,
        Web;

        /**
         * Lets a constant apply itself to a relay. It has the same effect as calling setCommMode
         * with that constant.
         */
        public void setCommMode(Relay r) {
            r.setCommMode(this);
        }
    }

    /**
     * Versions are kept as ordered numeric parts, so 6.1 is [6, 1]. Both lists are unmodifiable,
     * so code that shares them cannot change them.
     */
    public static final List<Integer> MINIMUM_REQUIRED_VERSION = Collections.unmodifiableList(Arrays.asList(6, 1));

    public static final List<Integer> MINIMUM_RECOMMENDED_VERSION = Collections.unmodifiableList(Arrays.asList(6, 2, 1, 1));

    @SuppressWarnings("unused")
    private static final long serialVersionUID = 1L;

    /**
     * The id is assigned in the public constructor through IDGenerator, not by the database, and
     * is stored as a character UUID.
     */
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    @NotNull
    @Column(name = "name")
    @Length(max = 255)
    private String name;

    /**
     * The endpoint id links the relay to its agents through ds_agent.relay_id in the formulas
     * below. RelayFactory's endpoint queries expect it to identify exactly one relay.
     */
    @NotNull
    @Column(name = "endpoint_id")
    @Length(max = 64)
    private String endpointId;

    @Column(name = "description")
    @Length(max = 255)
    private String description;

    @NotNull
    @Column(name = "relay_version")
    @Length(max = 36)
    private String relayVersion;

    @NotNull
    @Column(name = "hostname")
    @Length(max = 255)
    private String hostname;

    @NotNull
    @Column(name = "relay_hostname")
    @Length(max = 255)
    private String relayHostname;

    @NotNull
    @Column(name = "jms_port")
    private int jmsPort;

    @NotNull
    @Column(name = "status")
    @Enumerated(EnumType.STRING)
    private RelayStatus status;

    /**
     * Epoch milliseconds of the last contact. The no-argument setter sets it to the current time.
     */
    @NotNull
    @Column(name = "last_contact")
    private long lastContact;

    /**
     * Number of agents attached to this relay that are not ghosted (ghosted_date = 0). The
     * database computes it when the relay is loaded, and it is not refreshed in memory when agents
     * change.
     */
    @Formula("(select count(a.relay_id)"
            + " from ds_agent a"
            + " where a.relay_id = endpoint_id"
            + " and a.ghosted_date = 0)")
    private int totalAgents;

    /**
     * Subset of the count above: only agents whose last status is ONLINE or UPGRADE_RECOMMND.
     */
    @Formula("(select count(a.relay_id)"
            + " from ds_agent a"
            + " where a.relay_id = endpoint_id"
            + " and a.ghosted_date = 0"
            + " and a.last_status in ('ONLINE', 'UPGRADE_RECOMMND'))")
    private int onlineAgents;

    @Lob
    @Column(name = "cert")
    private String pinnedPublicKeyCertificate;

    @NotNull
    @Column(name = "cert_modified_date")
    private long pinnedPublicKeyCertificateModifiedDate;

    @NotNull
    @Column(name = "pubkey_modified_date")
    private long pinnedPublicKeyModifiedDate;

    /**
     * The public constructor sets this to JMS.
     */
    @NotNull
    @Column(name = "comm_version")
    @Enumerated(EnumType.ORDINAL)
    private RelayCommunicationType communicationVersion;

    /**
     * Cascade ALL means saving or deleting the relay also saves or deletes this row, which is
     * keyed by the relay's primary key. It is loaded lazily, so the accessors below go through the
     * session.
     */
    @OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @PrimaryKeyJoinColumn
    private RelayTestResult testResult;

    /**
     * Constructor
     */
    protected Relay() {
    }

    /**
     * Constructor
     * 
     * @param resource  secured resource
     * @param endpointId  the endpoint id
     * @param name  the relay name
     * @param version  the relay version
     * @param status  the status
     * @param hostname  the hostname
     * @param relayHostname  the relay hostname
     * @param jmsPort the JMS port
     */
    public Relay(SecurityResource resource, String endpointId, String name, String version, RelayStatus status,
            String hostname, String relayHostname, int jmsPort) {
        // The superclass must receive the security resource before setName runs, because setName
        // renames that resource.
        super(resource);
        this.id = IDGenerator.createID();
        this.communicationVersion = RelayCommunicationType.JMS;
        // The test result row is created here so that setTestResult and getTestResult never find
        // it null on a relay built by this constructor.
        this.testResult = new RelayTestResult(this);

        setEndpointId(endpointId);
        setName(name);
        setRelayVersion(version);
        setStatus(status);
        setHostname(hostname);
        setRelayHostname(relayHostname);
        // A new relay counts as contacted at the moment it is created.
        setLastContact();
        setJmsPort(jmsPort);
    }

    /**
     * @return  the relay status
     */
    public static RelayStatus lookupRelayStatus(String str) {
        // Returns null instead of throwing as valueOf does. The match is exact and case-sensitive:
        // "OFFLINE" gives OFFLINE, while "offline" or null gives null.
        RelayStatus result = null;

        for (RelayStatus status : RelayStatus.values()) {
            if (status.name().equals(str)) {
                result = status;
                break;
            }
        }

        return result;
    }

    /**
     * @see com.torrotix.ds.security.SecuredAbstractEntity#getId()
     */
    @Override
    public UUID getId() {
        return id;
    }

    /**
     * @return  the relay name
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Sets the relay name
     * 
     * @param name  the new name
     */
    public void setName(String name) {
        // The name is checked for control characters before anything changes, then copied to the
        // security resource so the two names stay the same.
        Validate.checkStringForControlCharacters(name);
        this.name = name;
        getSecurityResource().setName(name);
    }

    public String getEndpointId() {
        return endpointId;
    }

    public RelayId getRelayId() {
        // A new RelayId is built from the endpoint id on every call.
        return new RelayId(getEndpointId());
    }

    /**
     * @return  the relay description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the description
     * 
     * @param description  the new description
     */
    public void setDescription(String description) {
        // Validate.assertFieldEdit receives the old and new descriptions before the field is
        // changed.
        assertFieldEdit(this.description, description);
        this.description = description;
    }

    /**
     * @return  the relay version
     */
    public String getRelayVersion() {
        return relayVersion;
    }

    /**
     * Sets the version
     * 
     * @param version  the version
     */
    public void setRelayVersion(String version) {
        this.relayVersion = version;
    }

    /**
     * @return  the hostname
     */
    public String getHostname() {
        return hostname;
    }

    /**
     * Sets the hostname
     * 
     * @param hostname  the hostname
     */
    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    /**
     * @return  the relay hostname
     */
    public String getRelayHostname() {
        return relayHostname;
    }

    /**
     * Sets the relay hostname
     * 
     * @param hostname  the relay hostname
     */
    public void setRelayHostname(String hostname) {
        this.relayHostname = hostname;
    }

    /**
     * @return  the JMS port
     */
    public int getJmsPort() {
        return this.jmsPort;
    }

    /**
     * Sets the JMS port
     * 
     * @param port  the port
     */
    public void setJmsPort(int port) {
        this.jmsPort = port;
    }

    /**
     * @return  the relay status
     */
    public RelayStatus getStatus() {
        return status;
    }

    /**
     * Sets the status
     */
    public void setStatus(RelayStatus status) {
        this.status = status;
    }

    /**
     * @return  the last contact
     */
    public long getLastContact() {
        return lastContact;
    }

    /**
     * Sets the last contact
     */
    public void setLastContact() {
        this.lastContact = System.currentTimeMillis();
    }

    /**
     * Sets the last contact
     */
    void setLastContact(long time) {
        // Package-private overload that sets an explicit time instead of the current time.
        this.lastContact = time;
    }

    /**
     * @return  the total number of agents
     */
    public int getTotalAgents() {
        return totalAgents;
    }

    /**
     * @return  the number of online agents
     */
    public int getOnlineAgents() {
        return onlineAgents;
    }

    /**
     * @return The relay's public key certificate
     */
    public String getPinnedPublicKeyCertificate() {
        return this.pinnedPublicKeyCertificate;
    }

    /**
     * @return The last time the relay's public key certificate was modified
     */
    public long getPinnedPublicKeyCertificateModifiedDate() {
        return this.pinnedPublicKeyCertificateModifiedDate;
    }

    /**
     * @return The last time the relay's public key was modified
     */
    public long getPinnedPublicKeyModifiedDate() {
        return this.pinnedPublicKeyModifiedDate;
    }

    /**
     * Sets communication version for this relay.
     * @param communicationVersion the version of communication the defines where messages for a
     *                             relay are sent from.
     */
    public void setCommMode(RelayCommunicationType communicationVersion) {
        this.communicationVersion = communicationVersion;
    }

    /**
     * Gets communication version for this relay.
     */
    public RelayCommunicationType getCommMode() {
        return this.communicationVersion;
    }

    /**
     * Tells whether this relay is using web communication or not.
     * @return true if the relay is using web comm mode, false if it is using JMS.
     */
    public boolean isWeb() {
        // True only for Web. A relay in JMS mode returns false.
        return this.communicationVersion == RelayCommunicationType.Web;
    }

    /**
     * Sets the relay's public key certificate
     * @param pinnedPublicKeyCertificate The relay's public key certificate
     */
    public void setPinnedPublicKeyCertificate(String pinnedPublicKeyCertificate) {
        this.pinnedPublicKeyCertificate = pinnedPublicKeyCertificate;
    }

    /**
     * Sets the last modified time of the relay's public key certificate
     * @param pinnedPublicKeyCertificateModifiedDate The last modified time of the relay's public
     *                                               key certificate
     */
    public void setPinnedPublicKeyCertificateModifiedDate(long pinnedPublicKeyCertificateModifiedDate) {
        this.pinnedPublicKeyCertificateModifiedDate = pinnedPublicKeyCertificateModifiedDate;
    }

    /**
     * Sets the last modified time of the relay's public key
     * @param pinnedPublicKeyModifiedDate The last modified time of the relay's public
     *                                               key
     */
    public void setPinnedPublicKeyModifiedDate(long pinnedPublicKeyModifiedDate) {
        this.pinnedPublicKeyModifiedDate = pinnedPublicKeyModifiedDate;
    }

    public void setTestResult(String result) {
        // Delegates to the shared-key test result row. Passing null clears it; RelayControlManager
        // does this before each connectivity test.
        this.testResult.setResult(result);
    }

    public String getTestResult() {
        return this.testResult.getResult();
    }

    /**
     * Private, so the endpoint id is set only through the constructor.
     */
    private void setEndpointId(String endpointId) {
        this.endpointId = endpointId;
    }
}
