/*
 * Captures one agent's connection to this server from its init message and Netty channel. It
 * exposes that data through getters and forwards outgoing messages to a SendHelper. Required init
 * fields are null-checked in the constructor, so a handshake missing any of them fails there.
 * Optional fields may stay null, and null lists become empty lists. Mutable nested objects and
 * lists are copied or cloned on every read, while server-side addresses are read live from the
 * channel on each call. updateAgentMetadata copies the gathered values into an AgentMetadata
 * record.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

import com.torrotix.air.devilfish.agentcomm.AgentFeatures;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelper;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentInitMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentJavaInfo;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentRelayInfo;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.JavaHomeInfoList;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.PinInfo;
import com.torrotix.ds.subsys.deploy.agent.AgentMetadata;

import io.netty.channel.Channel;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Immutable representation of an Agent connection and all associated metadata.
 */
public class AgentConnection {
    private final AgentId agentId;
    private final String name;
    private final String version;
    private final String propertyCookie;
    private final AgentFeatures features;
    /**
     * Source of the server channel id and of the local and remote socket addresses. These are read
     * from the channel on every call, not cached.
     */
    private final Channel channel;
    private final AgentRelayInfo relayInfo;
    /**
     * All outgoing messages go through this helper. Nothing here writes to the channel directly.
     */
    private final SendHelper sender;
    private final String workDir;
    private final ServerId serverId;
    private final UUID invocationId;
    private final long invocationTime;
    private final String hardwareFingerprint;
    private final String agentIp;
    private final int agentPort;
    private final String hostName;
    private final String hardwareAddress;
    private final String agentHome;
    private final int pid;
    private final String agentRemoteIp;
    private final int agentRemotePort;
    private final String agentChannelId;
    private final String activeJavaHome;
    private final String activeJavaVendor;
    private final String activeJavaVersion;
    private final String configuredJavaHome;
    private final String configuredJavaVendor;
    private final String configuredJavaVersion;
    private final String os;
    private final String cpu;
    private final JavaHomeInfoList javaHomeInfoList;
    private final int javaHomeInfoListLimit;
    private final List<String> serverUrls;
    private final List<String> relayUrls;
    private final List<PinInfo> serverPins;
    private final int serverPinHostLimit;
    private final int serverPinPerHostLimit;
    private final boolean verifyServerIdentityEnabled;

    /**
     * Throws NullPointerException if the name, version, property cookie, invocation id,
     * fingerprint, ip, hardware address, agent home, work dir or features in initMessage is null.
     * Primitive values such as ports, pid and limits are taken exactly as the message getters
     * return them.
     */
    public AgentConnection(ServerId serverId, AgentId agentId,
            AgentInitMessage initMessage, Channel channel, SendHelper sender) {
        this.serverId = Objects.requireNonNull(serverId);
        this.agentId = Objects.requireNonNull(agentId);
        this.name = Objects.requireNonNull(initMessage.getName());
        this.version = Objects.requireNonNull(initMessage.getVersion());
        this.propertyCookie = Objects.requireNonNull(initMessage.getPropertyCookie());
        this.invocationId = Objects.requireNonNull(initMessage.getInvocationId());
        this.hardwareFingerprint = Objects.requireNonNull(initMessage.getHardwareFingerprint());
        this.agentIp = Objects.requireNonNull(initMessage.getIp());
        this.hardwareAddress = Objects.requireNonNull(initMessage.getHardwareAddress());
        this.agentHome = Objects.requireNonNull(initMessage.getAgentHome());
        this.workDir = Objects.requireNonNull(initMessage.getWorkDir());
        this.features = Objects.requireNonNull(initMessage.getFeatures());
        this.channel = Objects.requireNonNull(channel);
        this.sender = Objects.requireNonNull(sender);
        this.invocationTime = initMessage.getInvocationTime();
        this.agentPort = initMessage.getPort();
        this.agentRemotePort = initMessage.getRemotePort();
        this.pid = initMessage.getPid();
        this.hostName = initMessage.getHostName(); // No requirement for host name
        this.relayInfo = initMessage.getRelayInfo();
        this.agentRemoteIp = initMessage.getRemoteIp(); // No requirement for remote ip (for now)
        this.agentChannelId = initMessage.getChannelId(); // No requirement for channelId
        this.os = initMessage.getOs(); // No requirement for OS
        this.cpu = initMessage.getCpu(); // No requirement for CPU
        this.javaHomeInfoList = initMessage.getJavaHomeInfoList(); // No requirement for java home info list
        this.javaHomeInfoListLimit = initMessage.getJavaHomeInfoListLimit();
        // Missing Java info leaves all three matching fields null instead of failing. For example,
        // a message with configured info but no active info gives a null activeJavaHome and a
        // filled configuredJavaHome.
        Optional<AgentJavaInfo> active = Optional.ofNullable(initMessage.getActiveJavaInfo());
        this.activeJavaHome = active.map(AgentJavaInfo::getHome).orElse(null);
        this.activeJavaVendor = active.map(AgentJavaInfo::getVendor).orElse(null);
        this.activeJavaVersion = active.map(AgentJavaInfo::getVersion).orElse(null);
        Optional<AgentJavaInfo> config = Optional.ofNullable(initMessage.getConfiguredJavaInfo());
        this.configuredJavaHome = config.map(AgentJavaInfo::getHome).orElse(null);
        this.configuredJavaVendor = config.map(AgentJavaInfo::getVendor).orElse(null);
        this.configuredJavaVersion = config.map(AgentJavaInfo::getVersion).orElse(null);
        // Lists are stored as received, and a null list becomes the immutable empty list. The
        // getters return fresh copies, so callers never receive the stored list.
        this.serverUrls = fromNullableList(initMessage.getServerUrls());
        this.relayUrls = fromNullableList(initMessage.getRelayUrls());
        this.serverPins = fromNullableList(initMessage.getServerPins());
        this.serverPinHostLimit = initMessage.getServerPinHostLimit();
        this.serverPinPerHostLimit = initMessage.getServerPinPerHostLimit();
        this.verifyServerIdentityEnabled = initMessage.isVerifyServerIdentityEnabled();
    }
    
    public AgentId getAgentId() {
        return agentId;
    }
    
    public ServerId getServerId() {
        return serverId;
    }

    /**
     * Uses the Netty channel's own id, not the agent-reported agentChannelId. toString and
     * updateAgentMetadata use the same value.
     */
    public String getServerChannelId() {
        return channel.id().toString();
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getPropertyCookie() {
        return propertyCookie;
    }
    
    public UUID getInvocationId() {
        return invocationId;
    }
    
    public long getInvocationTime() {
        return invocationTime;
    }
    
    public String getAgentHome() {
        return agentHome;
    }
    
    public String getWorkDir() {
        return workDir;
    }
    
    public String getAgentIp() {
        return agentIp;
    }
    
    public int getAgentPort() {
        return agentPort;
    }
    
    public String getHostName() {
        return hostName;
    }
    
    public String getHardwareAddress() {
        return hardwareAddress;
    }
    
    public int getPid() {
        return pid;
    }
    
    public String getHardwareFingerprint() {
        return hardwareFingerprint;
    }
    
    /**
     * Returns a clone, so callers cannot change the stored features.
     */
    public AgentFeatures getFeatures() {
        return features.clone();
    }
    
    /**
     * Returns null when the agent reported no relay info, otherwise a fresh clone.
     */
    public AgentRelayInfo getRelayInfo() {
        if (relayInfo == null) {
            return null;
        }
        return relayInfo.clone();
    }
    
    public String getAgentRemoteIp() {
        return agentRemoteIp;
    }
    
    public int getAgentRemotePort() {
        return agentRemotePort;
    }
    
    public String getAgentChannelId() {
        return agentChannelId;
    }
    
    public String getActiveJavaHome() {
        return activeJavaHome;
    }
    
    public String getActiveJavaVendor() {
        return activeJavaVendor;
    }
    
    public String getActiveJavaVersion() {
        return activeJavaVersion;
    }
    
    public String getConfiguredJavaHome() {
        return configuredJavaHome;
    }
    
    public String getConfiguredJavaVendor() {
        return configuredJavaVendor;
    }
    
    public String getConfiguredJavaVersion() {
        return configuredJavaVersion;
    }
    
    /**
     * Returns a new mutable ArrayList on each call. An empty stored list therefore yields a new
     * empty list that can still be added to.
     */
    public List<String> getServerUrls() {
        return new ArrayList<>(serverUrls);
    }
    
    public List<String> getRelayUrls() {
        return new ArrayList<>(relayUrls);
    }
    
    /**
     * Makes a deep copy: the list is copied, then each PinInfo is replaced by its clone. Neither
     * the list nor its elements are shared with this object.
     */
    public List<PinInfo> getServerPins() {
        List<PinInfo> clone = new ArrayList<>(serverPins);
        clone.replaceAll(PinInfo::clone);
        return clone;
    }
    
    public int getServerPinHostLimit() {
        return serverPinHostLimit;
    }
    
    public int getServerPinPerHostLimit() {
        return serverPinPerHostLimit;
    }
    
    public boolean isVerifyServerIdentityEnabled() {
        return verifyServerIdentityEnabled;
    }
    
    public String getOs() {
        return os;
    }
    
    public String getCpu() {
        return cpu;
    }
    
    /**
     * A null list stays null; otherwise the caller gets a clone.
     */
    public JavaHomeInfoList getJavaHomeInfoList() {
        if (javaHomeInfoList != null) {
            return javaHomeInfoList.clone();
        }
        return javaHomeInfoList;
    }
    
    public int getJavaHomeInfoListLimit() {
        return javaHomeInfoListLimit;
    }
    
    public Channel getChannel() {
        return channel;
    }
    
    /**
     * Gives the agent's address as seen by this server's socket. getAgentRemoteIp instead comes
     * from the agent's init message.
     */
    public String getServerRemoteIp() {
        return getIp(getChannelRemoteAddress());
    }
    
    public int getServerRemotePort() {
        return getPort(getChannelRemoteAddress());
    }
    
    /**
     * Gives the server side of the channel. It yields null, and the port yields 0, when the
     * channel address is not an InetSocketAddress.
     */
    public String getServerIp() {
        return getIp(getChannelLocalAddress());
    }
    
    public int getServerPort() {
        return getPort(getChannelLocalAddress());
    }
    
    /**
     * Delegates to the SendHelper built for this channel.
     */
    public void send(AgentMessage event) {
        sender.send(event);
    }
    
    @Override
    public String toString() {
        return String.format("AgentConnection{ch=%s}", getServerChannelId());
    }
    
    /**
     * Overwrites each listed field, nulls for optional data included, so earlier values in
     * metadata are lost. Name, version, property cookie, work dir, features, relay info, URL
     * lists, pins and the Java home list are not copied.
     */
    public void updateAgentMetadata(AgentMetadata metadata) {
        metadata.setAgentHome(getAgentHome());
        metadata.setAgentChannelId(getAgentChannelId());
        metadata.setHardwareAddress(getHardwareAddress());
        metadata.setHardwareFingerprint(getHardwareFingerprint());
        metadata.setHostName(getHostName());
        metadata.setInvocationId(getInvocationId());
        metadata.setInvocationTime(getInvocationTime());
        metadata.setAgentIp(getAgentIp());
        metadata.setPid(getPid());
        metadata.setAgentPort(getAgentPort());
        metadata.setAgentRemoteIp(getAgentRemoteIp());
        metadata.setAgentRemotePort(getAgentRemotePort());
        metadata.setActiveJavaHome(getActiveJavaHome());
        metadata.setActiveJavaVendor(getActiveJavaVendor());
        metadata.setActiveJavaVersion(getActiveJavaVersion());
        metadata.setConfiguredJavaHome(getConfiguredJavaHome());
        metadata.setConfiguredJavaVendor(getConfiguredJavaVendor());
        metadata.setConfiguredJavaVersion(getConfiguredJavaVersion());
        metadata.setOs(getOs());
        metadata.setCpu(getCpu());
        metadata.setServerId(getServerId());
        metadata.setServerChannelId(getServerChannelId());
        metadata.setServerIp(getServerIp());
        metadata.setServerPort(getServerPort());
        metadata.setServerRemoteIp(getServerRemoteIp());
        metadata.setServerRemotePort(getServerRemotePort());
        metadata.setJavaHomeLimit(getJavaHomeInfoListLimit());
        metadata.setServerPinHostLimit(getServerPinHostLimit());
        metadata.setServerPinPerHostLimit(getServerPinPerHostLimit());
        metadata.setVerifyServerIdentityEnabled(isVerifyServerIdentityEnabled());
    }
    
    private InetSocketAddress getChannelLocalAddress() {
        return extractInetSocketAddress(getChannel().localAddress());
    }
    
    private InetSocketAddress getChannelRemoteAddress() {
        return extractInetSocketAddress(getChannel().remoteAddress());
    }
    
    /**
     * Only IP socket addresses are usable. A null address or any other SocketAddress type gives
     * null, which the getters turn into a null ip and port 0.
     */
    private InetSocketAddress extractInetSocketAddress(SocketAddress addr) {
        if (addr instanceof InetSocketAddress) {
            return (InetSocketAddress) addr;
        }
        return null;
    }
    
    /**
     * An unresolved InetSocketAddress has no InetAddress, so it also yields null.
     */
    private String getIp(InetSocketAddress addr) {
        if (addr != null) {
            InetAddress ip = addr.getAddress();
            if (ip != null) {
                return ip.getHostAddress();
            }
        }
        return null;
    }
    
    /**
     * Port 0 stands for "no address", not a real port.
     */
    private int getPort(InetSocketAddress addr) {
        if (addr != null) {
            return addr.getPort();
        }
        return 0;
    }
    
    private <T> List<T> fromNullableList(List<T> list) {
        if (list == null) {
            return Collections.emptyList();
        }
        return list;
    }
}
