/*
 * A mutable bean carrying what a relay reports about itself: id and name, version, invocation ID
 * and time, pid, hardware fingerprint and address, host name, relay home, two address and port
 * pairs, a channel ID and its features. Every field has a plain getter and setter with no checks.
 * An unset object field therefore reads null, and an unset numeric field reads 0.
 */
package com.torrotix.air.devilfish.agentcomm.proto.ws.r2s;

import com.torrotix.air.devilfish.agentcomm.RelayFeatures;
import com.torrotix.air.devilfish.agentcomm.RelayId;

import java.util.UUID;

/**
 * The first message a relay sends on its web socket: who it is, which process and installation it
 * runs as, where it connects from and which features it supports. The server answers it with a
 * RelayServerInitMessage.
 */
public class RelayInitMessage extends RelayMessage {

    // ===== instance data =====
    private RelayId id;
    private String name;
    private String version;
    /**
     * Unlike the primitive invocationTime beside it, the invocation ID is an object and may be
     * null.
     */
    private UUID invocationId;
    /**
     * A primitive long, so an unset invocation time reads 0 rather than null.
     */
    private long invocationTime;
    private String hardwareFingerprint;
    private String ip;
    /**
     * ip/port and remoteIp/remotePort are two separate pairs; ports are ints, so an unset port
     * reads 0, and nothing checks the 0 to 65535 range.
     */
    private int port;
    private String remoteIp;
    private int remotePort;
    private String hostName;
    private String hardwareAddress;
    private String relayHome;
    /**
     * Held as an int; reads 0 when never set.
     */
    private int pid;
    private String channelId;
    private RelayFeatures features;

    // ===== public methods =====
    public RelayId getId() {
        return id;
    }

    public void setId(RelayId id) {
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

    public String getRelayHome() {
        return relayHome;
    }

    public void setRelayHome(String relayHome) {
        this.relayHome = relayHome;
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

    public RelayFeatures getFeatures() {
        return features;
    }

    public void setFeatures(RelayFeatures features) {
        // Stores the given features reference as is: later changes to that object by the caller
        // show through this message, and null is accepted.
        this.features = features;
    }
}
