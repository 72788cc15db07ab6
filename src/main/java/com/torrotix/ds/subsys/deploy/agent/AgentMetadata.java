/*
 * Stores, as a persistent entity, what the server knows about one agent: machine details, the
 * addresses and ports each side reports for itself and for the other, the active and configured
 * Java installations, and sets of Java homes, server URLs, relay URLs and server pins. Its primary
 * key is taken from the owning agent, so each agent has at most one row and both share an id.
 * Collections are handed out only as unmodifiable views. Java homes change through addJavaHome and
 * removeJavaHome, while the protected accessors ending in 0 expose the live sets. Stored OS and
 * CPU strings are turned into enums on demand through helper objects created on first use, and
 * isCompatible compares those enums with a Java package.
 */
package com.torrotix.ds.subsys.deploy.agent;

import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.HostName;
import com.torrotix.ds.persistence.RootAware;
import com.torrotix.ds.subsys.deploy.java.JavaPackage;
import com.torrotix.jpackfp.CPU;
import com.torrotix.jpackfp.CPUUtils;
import com.torrotix.jpackfp.OS;
import com.torrotix.jpackfp.OSUtils;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.MapsId;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.log4j.Logger;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * <p>The stored meta-data properties about a particular {@link Agent}.</p>
 *
 */
@Entity
@Table(name="ds_agent_metadata")
public class AgentMetadata implements Serializable, RootAware<Agent> {

    // Attributes //////////////////////////////////////////////////////////////

    private static final Logger log = Logger.getLogger(AgentMetadata.class);

    private static final long serialVersionUID = 1L;
    
    /**
     * No generator is declared here. Because the agent association is marked with MapsId, the
     * persistence provider copies the agent's id into this field, which is why the constructor
     * never sets it.
     */
    @Id
    @Column(name="id")
    @Type(type = "uuid-char")
    private UUID id;
    
    /**
     * Required, lazily loaded one-to-one whose join column is the primary key column itself. The
     * shared key is what lets equals and hashCode, which compare only the agent, line up with the
     * database identity.
     */
    @OneToOne(fetch=FetchType.LAZY, optional=false)
    @MapsId
    @JoinColumn(name="id")
    private Agent agent;
    
    // ///////////////
    // Machine Info //
    // ///////////////

    @Column(name="os")
    @Length(max=16)
    private String os;
    
    /**
     * Raw CPU architecture name of at most 16 characters as stored. Callers that need a typed
     * value use getCpuEnum, which maps null to CPU.UNKNOWN; the os field above follows the same
     * pattern through getOsEnum.
     */
    @Column(name="cpu")
    @Length(max=16)
    private String cpu;
    
    /** The id of the last invocation. */
    @Column(name="invoc_id")
    @Type(type = "uuid-char")
    private UUID invocationId;
    
    /** The time of the last invocation. */
    @Column(name="invoc_time")
    private long invocationTime;
    
    /** The hardware fingerprint. */
    @Column(name="hw_fp")
    @Length(max=100)
    private String hardwareFingerprint;
    
    /** The IP of the agent as seen by the agent. */
    @Column(name="agent_ip")
    @Length(max=45)
    private String agentIp;
    
    /** The port that the agent operates on. */
    @Column(name="agent_port")
    private int agentPort;
    
    /** The IP of the agent as seen by the server. */
    @Column(name="agent_remote_ip")
    @Length(max=45)
    private String agentRemoteIp;
    
    /**The port the agent operates on which the server recognizes. */
    @Column(name="agent_remote_port")
    private int agentRemotePort;
    
    /** The server id. */
    @Column(name="server_id")
    private ServerId serverId;
    
    /** The IP of the server as seen by the agent. */
    @Column(name="server_ip")
    @Length(max=45)
    private String serverIp;
    
    /** The port the server operates on. */
    @Column(name="server_port")
    private int serverPort;
    
    /** The IP of the server as seen by the agent. */
    @Column(name="server_remote_ip")
    @Length(max=45)
    private String serverRemoteIp;
    
    /** The port the server operates on which the agent recognizes. */
    @Column(name="server_remote_port")
    private int serverRemotePort;
    
    /** The host name from discovered from the agent's interfaces. */
    @Column(name="host_name")
    @Length(max=255)
    private String hostName;
    
    /** The hardware address for the agent machine. */
    @Column(name="hw_addr")
    @Length(max=24)
    private String hardwareAddress;

    // ///////////////////
    // Agent Dir  Info //
    // ///////////////////

    /** The home directory of the agent. */
    @Column(name="agent_home")
    @Length(max=1024)
    private String agentHome;
    
    /** The process id of the agent. */
    @Column(name="pid")
    private int pid;
    
    /** The id of the channel used to communicate from the server to the agent. */
    @Column(name="server_ch")
    @Length(max=8)
    private String serverChannelId;

    /** The id of the channel used to communicate from the agent to the server. */
    @Column(name="agent_ch")
    @Length(max=8)
    private String agentChannelId;
    
    // //////////////////
    // Active java info
    // 
    // The installation the agent is currently using. Could possibly be an 
    // administrative installation (if a paired java installation import is 
    // successful) or an imported installation (a paired java installation import 
    // is failed, but the base java property is set).
    // //
    
    /** The active java home for the agent current session. */
    @Column(name="active_java_home")
    @Length(max=1024)
    private String activeJavaHome;
    
    /** The active java vendor for the agent current session. */
    @Column(name="active_java_vendor")
    @Length(max=64)
    private String activeJavaVendor;
    
    /** The active java version for the agent current session. */
    @Column(name="active_java_version")
    @Length(max=64)
    private String activeJavaVersion;
    
    // ///////////////////////
    // Configured java info 
    // 
    // Note: configured java is not always the actively used java home (see: active java info).
    // ///////////////////////
    
    /** The java version configured (administratively or imported) for the agent. */
    @Column(name="config_java_home")
    @Length(max=1024)
    private String configuredJavaHome;
    
    /** The configured java vendor. */
    @Column(name="config_java_vendor")
    @Length(max=64)
    private String configuredJavaVendor;
    
    /** The configured java version. */
    @Column(name="config_java_version")
    @Length(max=64)
    private String configuredJavaVersion;
    
    /** The property cookie. */
    @Length(max=255)
    @Column(name="property_cookie")
    private String propertyCookie;
    
    /** 'Other' java installations that the agent is aware of. */
    @OneToMany(mappedBy="metadata", cascade=CascadeType.ALL,
               orphanRemoval=true)
    private Set<AgentJavaHomeListMember> javaHomes;
    
    /** The java home limit set by the server for the agent. */
    @Column(name="java_home_limit")
    private int javaHomeLimit;
    
    /** The plugin list version. */
    @Column(name="plugin_list_version")
    private long pluginListVersion;
    
    /** The set of known server URLs for the agent. */
    @ElementCollection
    @CollectionTable(name="ds_agent_server_url",
                     joinColumns=@JoinColumn(name="metadata_id"))
    @Column(name="url")
    private Set<String> serverUrls;
    
    /** The set of known relay URLs for the agent. */
    @ElementCollection
    @CollectionTable(name="ds_agent_relay_url",
                     joinColumns=@JoinColumn(name="metadata_id"))
    @Column(name="url")
    private Set<String> relayUrls;
    
    /** The maximum number of different pins for a host. Zero to disable. */
    @Column(name="srv_pin_host_limit", nullable=false)
    private int serverPinHostLimit;
    
    /** The maximum number of pins per host. Zero to disable. */
    @Column(name="srv_pin_per_host_limit", nullable=false)
    private int serverPinPerHostLimit;
    
    /** Whether the agent verifies the server identity. */
    @Column(name="verify_server_ident", nullable=false)
    @Type(type="yes_no")
    private boolean verifyServerIdentityEnabled;
    
    /** The set of known server pins for the agent. */
    @OneToMany(mappedBy="metadata", cascade=CascadeType.ALL,
               orphanRemoval=true)
    private Set<AgentServerPin> serverPins;
    
    /**
     * These helpers are excluded from both persistence and Java serialization. A loaded or
     * deserialized instance therefore starts with null here, and getOsUtils or getCpuUtils
     * recreates the helper on first use.
     */
    @Transient
    private transient OSUtils osUtils;
    
    @Transient
    private transient CPUUtils cpuUtils;

    // Setup ///////////////////////////////////////////////////////////////////
    
    /**
     * Create an instance.
     * <p>Only for Hibernate!
     */
    protected AgentMetadata() { } // Hibernate!
    
    /** @param agent associated Agent */
    protected AgentMetadata(Agent agent) {
        // A null agent fails here with NullPointerException, rather than later in equals, hashCode
        // or getRootEntity, all of which dereference it.
        this.agent = Objects.requireNonNull(agent);
    
        // The four sets are created only in this constructor. An instance built by the no-argument
        // constructor relies on Hibernate to fill them, so the add, remove and lookup methods
        // assume that one of the two paths has run.
        javaHomes = new HashSet<>();
        serverUrls = new HashSet<>();
        relayUrls = new HashSet<>();
        serverPins = new HashSet<>();
    }
    
    // Object Contract /////////////////////////////////////////////////////////
    
    @Override
    public boolean equals(Object obj) {
        // agents have a 1:1 relationship with metadata, so their IDs should be the same
        if (obj == this) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false without reaching getAgent.
        if (obj instanceof AgentMetadata) {
            AgentMetadata rhs = (AgentMetadata) obj;
            // Metadata equality is the agent's equality: two instances with different field values
            // but the same agent are equal.
            return this.getAgent().equals(rhs.getAgent());
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        // Hashes only the agent, which matches equals. Changing any other field leaves the hash
        // unchanged, so an instance can stay in a hash-based set while it is updated.
        return Objects.hash(getAgent());
    }

    // Implement: RootAware ////////////////////////////////////////////////////
    
    @Override
    public Agent getRootEntity() {
        // The owning agent is reported as the root, so anything that walks from this entity to its
        // root lands on the Agent that shares its id.
        return getAgent();
    }

    // Public //////////////////////////////////////////////////////////////////
    
    // Access //////////////////////////////////////////////////////////////////
    
    /** @return the operating system type of this agent; may be {@code null} */
    public String getOs() {
        return os;
    }
    
    /** @param os the name of the operating system */
    public void setOs(String os) {
        this.os = os;
    }
    
    /** @return the operating system of the associated agent host; never {@code null} */
    public OS getOsEnum() {
        // A missing OS string is answered with OS.UNKNOWN here instead of being passed to the
        // helper; this is what lets the getter promise a non-null result. Non-null strings are
        // resolved by OSUtils.getFromEnumValue.
        String os = getOs();
        if (os == null) {
            return OS.UNKNOWN;
        }
        return getOsUtils().getFromEnumValue(os);
    }

    /** @return the CPU architecture of this agent; may be {@code null} */
    public String getCpu() {
        return cpu;
    }

    /** @param cpu - the name of the cpu architecture */
    public void setCpu(String cpu) {
        this.cpu = cpu;
    }
    
    /** @return the CPU architecture of the associated agent host; never {@code null} */
    public CPU getCpuEnum() {
        // Same shape as getOsEnum: null becomes CPU.UNKNOWN, and any stored string is resolved by
        // CPUUtils.getFromEnumValue.
        String cpu = getCpu();
        if (cpu == null) {
            return CPU.UNKNOWN;
        }
        return getCpuUtils().getFromEnumValue(cpu);
    }

    /** @return the invocation public ID of this agent. */
    public UUID getInvocationId() {
        return invocationId;
    }

    /** @param invocationId the invocation public ID to set for this agent. */
    public void setInvocationId(UUID invocationId) {
        this.invocationId = invocationId;
    }

    /** @return the invocation time of this agent. */
    public long getInvocationTime() {
        return invocationTime;
    }

    /** @param invocationTime the invocation time of this agent */
    public void setInvocationTime(long invocationTime) {
        this.invocationTime = invocationTime;
    }

    /** @return the hardware fingerprint for this agent. */
    public String getHardwareFingerprint() {
        return hardwareFingerprint;
    }

    /** @param hardwareFingerprint the hardware fingerprint for this agent. 
     */
    public void setHardwareFingerprint(String hardwareFingerprint) {
        this.hardwareFingerprint = hardwareFingerprint;
    }
    
    /**
     * Gets the hardware address of the agent machine.
     */
    public String getHardwareAddress() {
        return hardwareAddress;
    }
    
    /**
     * Sets the hardware address of the agent.
     * <p>No particular format is enforced; only the length is limited to 24.
     * @param hardwareAddress the string representation of the agent hardware address.
     */
    public void setHardwareAddress(String hardwareAddress) {
        this.hardwareAddress = hardwareAddress;
    }
    
    /** @return the host name of the agent. */
    public String getHostName() {
        return hostName;
    }
    
    /** @param hostName the host name to set for this agent */
    public void setHostName(String hostName) {
        this.hostName = hostName;
    }
    
    /** @return the agent home. */
    public String getAgentHome() {
        return agentHome;
    }
    
    /** @param agentHome the agent home to set for this agent. */
    public void setAgentHome(String agentHome) {
        this.agentHome = agentHome;
    }
    
    /** @return the pid. */
    public int getPid() {
        return pid;
    }
    
    /** @param pid the pid to set for this agent. */
    public void setPid(int pid) {
        this.pid = pid;
    }

    /** @return the agent channel ID */
    public String getAgentChannelId() {
        return agentChannelId;
    }

    /** @param channelId the agent channel ID to set for this agent */
    public void setAgentChannelId(String channelId) {
        this.agentChannelId = channelId;
    }

    /** @return the installed java home. */
    public String getActiveJavaHome() {
        return activeJavaHome;
    }

    /** @param activeJavaHome the java home to set for this agent. */
    public void setActiveJavaHome(String activeJavaHome) {
        this.activeJavaHome = activeJavaHome;
    }

    /** @return the installed java vendor. */
    public String getActiveJavaVendor() {
        return activeJavaVendor;
    }

    /** @param activeJavaVendor the java vendor to set for this agent. */
    public void setActiveJavaVendor(String activeJavaVendor) {
        this.activeJavaVendor = activeJavaVendor;
    }

    /** @return the installed java version.*/
    public String getActiveJavaVersion() {
        return activeJavaVersion;
    }

    /** @param activeJavaVersion the java version to set for this agent. */
    public void setActiveJavaVersion(String activeJavaVersion) {
        this.activeJavaVersion = activeJavaVersion;
    }

    /**
     * Get the configured Java home.
     * 
     * <p>This value should typically be the same as {@link #getActiveJavaHome()}
     * unless the agent booted into a new version of java without updating the 
     * configuration via the import mechanism (e.g. via an administrative
     * install).
     * <br>Is used in addition to {@link #getActiveJavaHome()} when importing a
     * java installation to ensure that consistent java properties (e.g. home, version
     * and vendor) are used for the agent. 
     * </p>
     * @return the configured java home. 
     */
    public String getConfiguredJavaHome() {
        return configuredJavaHome;
    }

    /** 
     * Set the configured java home.
     * 
     * @param javaHome the java home value.
     * @see #getConfiguredJavaHome()
     */
    public void setConfiguredJavaHome(String javaHome) {
        this.configuredJavaHome = javaHome;
    }

    /**
     * Get the configured Java vendor.
     * 
     * @return the configured java vendor.
     * @see #getConfiguredJavaHome() 
     */
    public String getConfiguredJavaVendor() {
        return configuredJavaVendor;
    }

    /** 
     * Set the configured Java vendor.
     * 
     * @param javaVendor the java vendor value.
     * @see #getConfiguredJavaHome() 
     */
    public void setConfiguredJavaVendor(String javaVendor) {
        this.configuredJavaVendor = javaVendor;
    }

    /**
     * Get the configured Java version.
     * 
     * @return the configured java version.
     * @see #getConfiguredJavaHome()
     */
    public String getConfiguredJavaVersion() {
        return configuredJavaVersion;
    }

    /** 
     * Set the configured Java version.
     * 
     * @param javaVersion the java version value.
     * @see #getConfiguredJavaHome()
     */
    public void setConfiguredJavaVersion(String javaVersion) {
        this.configuredJavaVersion = javaVersion;
    }

    /**
     * Get the cookie value.
     * 
     * @return the cookie.
     */
    public String getPropertyCookie() {
        return propertyCookie;
    }

    /** 
     * Set the cookie.
     * 
     * @param cookie the cookie value.
     */
    public void setPropertyCookie(String cookie) {
        this.propertyCookie = cookie;
    }
    
    public String getAgentIp() {
        return agentIp;
    }
    
    public void setAgentIp(String ip) {
        agentIp = ip;
    }
    
    public int getAgentPort() {
        return agentPort;
    }
    
    public void setAgentPort(int port) {
        agentPort = port;
    }
    
    public String getAgentRemoteIp() {
        return agentRemoteIp;
    }
    
    public void setAgentRemoteIp(String remoteIp) {
        agentRemoteIp = remoteIp;
    }
    
    public int getAgentRemotePort() {
        return agentRemotePort;
    }
    
    public void setAgentRemotePort(int remotePort) {
        agentRemotePort = remotePort;
    }
    
    public String getServerIp() {
        return serverIp;
    }
    
    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }
    
    public int getServerPort() {
        return serverPort;
    }
    
    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }
    
    public String getServerRemoteIp() {
        return serverRemoteIp;
    }
    
    public void setServerRemoteIp(String serverRemoteIp) {
        this.serverRemoteIp = serverRemoteIp;
    }
    
    public int getServerRemotePort() {
        return serverRemotePort;
    }
    
    public void setServerRemotePort(int serverRemotePort) {
        this.serverRemotePort = serverRemotePort;
    }
    
    /** @return the channel ID the server uses to communicate to the agent. */
    public String getServerChannelId() {
        return serverChannelId;
    }
    
    /** @param serverChannelId the channel ID the server uses to communicate to the agent. */
    public void setServerChannelId(String serverChannelId) {
        this.serverChannelId = serverChannelId;
    }
    
    /** @return the current {@link ServerId} that the agent is communicating with. */
    public ServerId getServerId() {
        return serverId;
    }
    
    /** @param serverId the current {@link ServerId} that the agent is communicating with. */
    public void setServerId(ServerId serverId) {
        this.serverId = serverId;
    }
    
    /** @return a set of java homes contained on the agent. */
    public Set<AgentJavaHomeListMember> getJavaHomes() {
        // The returned view tracks later additions and removals but rejects changes. Edits
        // therefore have to go through addJavaHome and removeJavaHome, where duplicates are
        // refused.
        return Collections.unmodifiableSet(getJavaHomes0());
    }
    
    /** 
     * Add a java home to the agent java home list. 
     * 
     * @param javaHome the java home to add.
     * @return the new {@link AgentJavaHomeListMember}
     * @throws IllegalArgumentException if member already exists.
     */
    public AgentJavaHomeListMember addJavaHome(String javaHome) {
        // The member is built with a reference back to this metadata, the side named by mappedBy,
        // so the relationship is persisted from the member once the cascade saves it.
        final AgentJavaHomeListMember member = new AgentJavaHomeListMember(this, javaHome);
        // HashSet.add returns false when an equal member is already present, as decided by the
        // member's equals and hashCode. In that case nothing is added, and the caller gets
        // IllegalArgumentException naming this metadata's id and the path.
        if (!getJavaHomes0().add(member)) {
            throw new IllegalArgumentException(String.format(
                    "duplicate java home list member: agent=%s member=[%s]", getId(), javaHome));
        }
        return member;
    }
    
    /** 
     * Remove a java home from the agent java home list. 
     * 
     * @param javaHome the java home to be removed.
     * @return the {@link AgentJavaHomeListMember} removed.
     */
    public AgentJavaHomeListMember removeJavaHome(String javaHome) {
        // Matches by name with a linear scan and removes through the iterator, which avoids
        // ConcurrentModificationException. Because the mapping sets orphanRemoval, the detached
        // member's row is deleted at flush.
        final Iterator<AgentJavaHomeListMember> itr = getJavaHomes0().iterator();
        while (itr.hasNext()) {
            AgentJavaHomeListMember member = itr.next();
            // Only the first member whose name equals the argument is removed. A null argument
            // never equals a name, so the loop runs to the end and null is returned.
            if (member.getName().equals(javaHome)) {
                itr.remove();
                return member;
            }
        }
        // Absence is not an error: callers receive null and the set is left unchanged.
        return null;
    }
    
    /** 
     * Get a java home from the agent java home list.
     * 
     * @param javaHome the java home to be found.
     * @return the {@link AgentJavaHomeListMember} found or {@code null}
     */
    public AgentJavaHomeListMember getJavaHome(String javaHome) {
        // Uses the same name match as removeJavaHome and returns the member held in the set
        // itself. Changes made to it therefore apply to the persisted entry.
        for (AgentJavaHomeListMember member : getJavaHomes0()) {
            if (member.getName().equals(javaHome)) {
                return member;
            }
        }
        return null;
    }
    
    /** @return the configured limit of java homes for this agent. */
    public int getJavaHomeLimit() {
        return javaHomeLimit;
    }
    
    /** @param javaHomeLimit the configured limit of java homes for this agent. */
    public void setJavaHomeLimit(int javaHomeLimit) {
        // Stored as given, with no range check. Nothing in this class compares the size of the
        // java home set against this limit.
        this.javaHomeLimit = javaHomeLimit;
    }
    
    /** @param pkg the java package to compare against.
     * @return whether the java package is compatible with this agent. */
    public boolean isCompatible(JavaPackage pkg) {
        // Both the OS and the CPU enum must equal the package's. Because null strings map to
        // UNKNOWN, an agent whose os was never set matches only a package whose getOs returns
        // OS.UNKNOWN, and the same holds for the CPU.
        return getOsEnum() == pkg.getOs()
                && getCpuEnum() == pkg.getCpu();
    }
    
    /** @return the agent's plugin list version. */
    public long getPluginListVersion() {
        return pluginListVersion;
    }
    
    /** @param pluginListVersion the agent plugin list version. */
    public void setPluginListVersion(long pluginListVersion) {
        this.pluginListVersion = pluginListVersion;
    }
    
    public int getServerPinHostLimit() {
        return serverPinHostLimit;
    }
    
    public void setServerPinHostLimit(int limit) {
        // No range check is applied here or in the per-host setter below, so any int, including a
        // negative one, is stored as given; the field's own rule treats zero as disabled.
        this.serverPinHostLimit = limit;
    }
    
    public int getServerPinPerHostLimit() {
        return serverPinPerHostLimit;
    }
    
    public void setServerPinPerHostLimit(int limit) {
        this.serverPinPerHostLimit = limit;
    }
    
    public boolean isVerifyServerIdentityEnabled() {
        return verifyServerIdentityEnabled;
    }
    
    public void setVerifyServerIdentityEnabled(boolean enabled) {
        this.verifyServerIdentityEnabled = enabled;
    }
    
    public Set<AgentServerPin> getServerPins() {
        // Read-only view of the pins; the live set is reachable only through getServerPins0.
        return Collections.unmodifiableSet(getServerPins0());
    }
    
    /** @return the server URLs */
    public Set<String> getServerUrls() {
        // Read-only view of the server URLs. isKnownServerHost reads the same live set through
        // getServerUrls0.
        return Collections.unmodifiableSet(getServerUrls0());
    }
    
    /** @return whether a specified host is the host of one of the known server URLs. */
    public boolean isKnownServerHost(HostName host) {
        // Each stored URL is parsed by tryGetUrlHost. URLs that fail to parse or have no host are
        // dropped, and the rest are wrapped with HostName.of and compared with the given host. For
        // example, a stored entry that is only a relative path parses, but it yields a null host,
        // so it is skipped. An empty URL set gives false.
        return getServerUrls0().stream()
                .map(this::tryGetUrlHost)
                .filter(Objects::nonNull)
                .map(HostName::of)
                .anyMatch(host::equals);
    }
    
    private String tryGetUrlHost(String url) {
        // A null entry in the URL set throws NullPointerException here. This aborts the whole
        // isKnownServerHost check instead of skipping that entry.
        Objects.requireNonNull(url);
        try {
            // URI.getHost returns null for URIs without a usable authority, and the caller filters
            // that null out.
            return new URI(url).getHost();
        } catch (URISyntaxException e) {
            // The guard keeps String.format from running when debug logging is off. The parse
            // failure is only logged, and null tells the caller to ignore this URL.
            if (log.isDebugEnabled()) {
                log.debug(String.format("Cannot extract server URL host: agent=%s url=[%s]",
                        getAgent().getId(), url), e);
            }
            return null;
        }
    }
    
    public Set<String> getRelayUrls() {
        // Read-only view of the relay URLs, backed by the live set.
        return Collections.unmodifiableSet(getRelayUrls0());
    }
    
    /**
     * The protected accessors ending in 0 return the live, mutable sets, and the public getters
     * wrap them. Code that writes through these accessors bypasses the duplicate check in
     * addJavaHome.
     */
    protected Set<String> getServerUrls0() {
        return serverUrls;
    }
    
    protected Set<String> getRelayUrls0() {
        return relayUrls;
    }
    
    protected Set<AgentServerPin> getServerPins0() {
        return serverPins;
    }
    
    /**
     * Returns the shared primary key, which matches the agent's id once the entity is persisted;
     * addJavaHome uses it in its duplicate message.
     */
    protected UUID getId() {
        return id;
    }
    
    protected Agent getAgent() {
        return agent;
    }
    
    protected Set<AgentJavaHomeListMember> getJavaHomes0() {
        return javaHomes;
    }
    
    /**
     * The helper is created on the first call and cached in the transient field for later calls on
     * this instance.
     */
    protected OSUtils getOsUtils() {
        if (osUtils == null) {
            osUtils = new OSUtils();
        }
        return osUtils;
    }
    
    /**
     * Mirrors getOsUtils for CPU lookups.
     */
    protected CPUUtils getCpuUtils() {
        if (cpuUtils == null) {
            cpuUtils = new CPUUtils();
        }
        return cpuUtils;
    }
}
