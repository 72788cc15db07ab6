/*
 * Holds an agent's description as a mutable AgentMessage: identity, name and version, a property
 * cookie, invocation id and time, host, network and process details, features, relay and Java
 * runtime info, Java home listings, server and relay URLs, server pins with two limits, and an
 * identity-check flag. Every accessor reads or writes one field directly, with no validation,
 * defaults or derived values, so object fields are null and numeric or boolean fields are 0 or
 * false until set.
 */
package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

import com.torrotix.air.devilfish.agentcomm.AgentFeatures;
import com.torrotix.air.devilfish.agentcomm.AgentId;

import java.util.List;
import java.util.UUID;

public class AgentInitMessage
    extends AgentMessage {
    /**
     * Object-typed fields stay null until their setter runs, and this class requires none of them
     * to be set.
     */
    private AgentId id;
    private String name;
    private String version;
    private String propertyCookie;
    private UUID invocationId;
    /**
     * Unlike invocationId, this is a primitive, so an unset value reads as 0 and can't be told
     * apart from a real 0; port, remotePort and pid behave the same way.
     */
    private long invocationTime;
    private String hardwareFingerprint;
    /**
     * ip and port form one address pair, and remoteIp and remotePort form another. Each of the
     * four is set on its own, and nothing checks that a pair is complete or that the two pairs
     * agree.
     */
    private String ip;
    private int port;
    private String remoteIp;
    private int remotePort;
    private String hostName;
    private String hardwareAddress;
    private String agentHome;
    private String workDir;
    private int pid;
    private String channelId;
    private AgentFeatures features;
    
    private AgentRelayInfo relayInfo;
    
    /**
     * The active and configured runtimes are separate references of the same type. They may hold
     * equal values or even the same object, and nothing here keeps them in step with the active
     * and configured names inside javaHomeInfoList.
     */
    private AgentJavaInfo activeJavaInfo;
    private AgentJavaInfo configuredJavaInfo;
    private String os;
    private String cpu;
    
    private JavaHomeInfoList javaHomeInfoList;
    /**
     * Stored beside the list but never applied to it here, so javaHomeInfoList's members are not
     * trimmed or checked against this count.
     */
    private int javaHomeInfoListLimit;
    
    /**
     * Both URL lists are held by reference, so the list passed to a setter and the list a getter
     * returns are the caller's own object.
     */
    private List<String> serverUrls;
    private List<String> relayUrls;
    
    private List<PinInfo> serverPins;
    
    /**
     * Like javaHomeInfoListLimit, these two limits travel with serverPins but this class does not
     * enforce them against it. An unset limit reads as 0.
     */
    private int serverPinHostLimit;
    private int serverPinPerHostLimit;
    
    /**
     * False until set, so a message built without calling the setter reads as having the check
     * off.
     */
    private boolean verifyServerIdentityEnabled;
    
    public AgentId getId() {
        return id;
    }
    
    public void setId(AgentId id) {
        this.id = id;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getVersion() {
        return version;
    }
    
    public void setVersion(String version) {
        this.version = version;
    }
    
    public String getPropertyCookie() {
        return propertyCookie;
    }
    
    public void setPropertyCookie(String propertyCookie) {
        this.propertyCookie = propertyCookie;
    }
    
    public UUID getInvocationId() {
        return invocationId;
    }
    
    public void setInvocationId(UUID invocationId) {
        this.invocationId = invocationId;
    }
    
    public long getInvocationTime() {
        return invocationTime;
    }
    
    public void setInvocationTime(long invocationTime) {
        this.invocationTime = invocationTime;
    }
    
    public String getHardwareFingerprint() {
        return hardwareFingerprint;
    }
    
    public void setHardwareFingerprint(String hardwareFingerprint) {
        this.hardwareFingerprint = hardwareFingerprint;
    }
    
    public String getIp() {
        return ip;
    }
    
    public void setIp(String ip) {
        this.ip = ip;
    }
    
    public int getPort() {
        return port;
    }
    
    public void setPort(int port) {
        this.port = port;
    }
    
    public String getRemoteIp() {
        return remoteIp;
    }
    
    public void setRemoteIp(String remoteIp) {
        this.remoteIp = remoteIp;
    }
    
    public int getRemotePort() {
        return remotePort;
    }
    
    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }
    
    public String getHostName() {
        return hostName;
    }
    
    public void setHostName(String hostName) {
        this.hostName = hostName;
    }
    
    public String getHardwareAddress() {
        return hardwareAddress;
    }
    
    public void setHardwareAddress(String hardwareAddress) {
        this.hardwareAddress = hardwareAddress;
    }
    
    public String getAgentHome() {
        return agentHome;
    }
    
    public void setAgentHome(String agentHome) {
        this.agentHome = agentHome;
    }
    
    public String getWorkDir() {
        return workDir;
    }
    
    public void setWorkDir(String workDir) {
        this.workDir = workDir;
    }
    
    public int getPid() {
        return pid;
    }
    
    public void setPid(int pid) {
        this.pid = pid;
    }
    
    public String getChannelId() {
        return channelId;
    }
    
    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }
    
    public AgentFeatures getFeatures() {
        return features;
    }
    
    public void setFeatures(AgentFeatures features) {
        this.features = features;
    }
    
    public AgentRelayInfo getRelayInfo() {
        return relayInfo;
    }
    
    /**
     * Stores the given object without calling its clone method, so later changes to it show
     * through getRelayInfo.
     */
    public void setRelayInfo(AgentRelayInfo relayInfo) {
        this.relayInfo = relayInfo;
    }
    
    public AgentJavaInfo getActiveJavaInfo() {
        return activeJavaInfo;
    }
    
    public void setActiveJavaInfo(AgentJavaInfo activeJavaInfo) {
        this.activeJavaInfo = activeJavaInfo;
    }

    public AgentJavaInfo getConfiguredJavaInfo() {
        return configuredJavaInfo;
    }

    public void setConfiguredJavaInfo(AgentJavaInfo configuredJavaInfo) {
        this.configuredJavaInfo = configuredJavaInfo;
    }

    public String getOs() {
        return os;
    }
    
    public void setOs(String os) {
        this.os = os;
    }
    
    public String getCpu() {
        return cpu;
    }
    
    public void setCpu(String cpu) {
        this.cpu = cpu;
    }

    public JavaHomeInfoList getJavaHomeInfoList() {
        return javaHomeInfoList;
    }
    
    public void setJavaHomeInfoList(JavaHomeInfoList javaHomeInfoList) {
        this.javaHomeInfoList = javaHomeInfoList;
    }
    
    public int getJavaHomeInfoListLimit() {
        return javaHomeInfoListLimit;
    }
    
    public void setJavaHomeInfoListLimit(int javaHomeInfoListLimit) {
        this.javaHomeInfoListLimit = javaHomeInfoListLimit;
    }

    public List<String> getServerUrls() {
        return serverUrls;
    }
    
    /**
     * The list is stored as given, not copied, so a caller that keeps editing it changes this
     * message too. Null is accepted.
     */
    public void setServerUrls(List<String> serverUrls) {
        this.serverUrls = serverUrls;
    }
    
    public List<String> getRelayUrls() {
        return relayUrls;
    }
    
    public void setRelayUrls(List<String> relayUrls) {
        this.relayUrls = relayUrls;
    }
    
    public List<PinInfo> getServerPins() {
        return serverPins;
    }
    
    /**
     * The same reference rule as the URL setters applies: the PinInfo list is kept as passed, and
     * whoever receives it from the getter can alter its entries.
     */
    public void setServerPins(List<PinInfo> serverPins) {
        this.serverPins = serverPins;
    }
    
    public int getServerPinHostLimit() {
        return serverPinHostLimit;
    }
    
    public void setServerPinHostLimit(int serverPinHostLimit) {
        this.serverPinHostLimit = serverPinHostLimit;
    }
    
    public int getServerPinPerHostLimit() {
        return serverPinPerHostLimit;
    }
    
    public void setServerPinPerHostLimit(int serverPinPerHostLimit) {
        this.serverPinPerHostLimit = serverPinPerHostLimit;
    }
    
    public boolean isVerifyServerIdentityEnabled() {
        return verifyServerIdentityEnabled;
    }

    public void setVerifyServerIdentityEnabled(boolean verifyServerIdentityEnabled) {
        this.verifyServerIdentityEnabled = verifyServerIdentityEnabled;
    }
}
