/*
 * Holds one relay's live connection. The constructor copies the identity and host details from the
 * relay's init message and stores them with the channel and a send helper. After that the object
 * only exposes those values and forwards outgoing messages. RelayConnectionFactory builds
 * instances, and RelayConnectionMap groups them by RelayId. All fields are final and set once.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

import com.torrotix.air.devilfish.agentcomm.RelayFeatures;
import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelper;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayInitMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayMessage;

import io.netty.channel.Channel;
import io.netty.channel.ChannelId;

import java.util.Objects;
import java.util.UUID;

public class RelayConnection
{
    private final RelayId relayId;
    private final String name;
    private final String version;
    private final UUID invocationId;
    private final long invocationTime;
    private final String hardwareFingerprint;
    private final String ip;
    private final int port;
    private final String remoteIp;
    private final int remotePort;
    private final String hostName;
    private final String hardwareAddress;
    private final String relayHome;
    private final int pid;
    private final String remoteChannelId;

    private final RelayFeatures features;
    private final Channel channel;
    private final SendHelper sender;

    /**
     * Every reference field except hostName must be non-null, or construction fails with
     * NullPointerException. hostName may be null, and the int and long values are taken as
     * reported without checks. A null initMessage fails at its first getter call.
     */
    public RelayConnection(RelayId relayId, RelayInitMessage initMessage, Channel channel, SendHelper sender)
    {
        this.relayId = Objects.requireNonNull(relayId);
        this.name = Objects.requireNonNull(initMessage.getName());
        this.version = Objects.requireNonNull(initMessage.getVersion());
        this.invocationId = Objects.requireNonNull(initMessage.getInvocationId());
        this.invocationTime = initMessage.getInvocationTime();
        this.hardwareFingerprint = Objects.requireNonNull(initMessage.getHardwareFingerprint());
        this.ip = Objects.requireNonNull(initMessage.getIp());
        this.port = initMessage.getPort();
        this.remoteIp = Objects.requireNonNull(initMessage.getRemoteIp());
        this.remotePort = initMessage.getRemotePort();
        this.hostName = initMessage.getHostName();
        this.hardwareAddress = Objects.requireNonNull(initMessage.getHardwareAddress());
        this.relayHome = Objects.requireNonNull(initMessage.getRelayHome());
        this.pid = initMessage.getPid();
        this.remoteChannelId = Objects.requireNonNull(initMessage.getChannelId());

        this.features = Objects.requireNonNull(initMessage.getFeatures());
        this.channel = Objects.requireNonNull(channel);
        this.sender = Objects.requireNonNull(sender);
    }

    public RelayId getRelayId()
    {
        return relayId;
    }

    /**
     * Read from the local Netty channel on each call, unlike getRemoteChannelId, which returns the
     * string the relay supplied in its init message.
     */
    public ChannelId getChannelId()
    {
        return channel.id();
    }

    public String getRemoteChannelId()
    {
        return remoteChannelId;
    }

    public String getName()
    {
        return name;
    }

    public String getVersion()
    {
        return version;
    }

    public UUID getInvocationId()
    {
        return invocationId;
    }

    public long getInvocationTime()
    {
        return invocationTime;
    }

    public String getRelayHome()
    {
        return relayHome;
    }

    public String getIp()
    {
        return ip;
    }

    public int getPort()
    {
        return port;
    }

    public String getRemoteIp()
    {
        return remoteIp;
    }

    public int getRemotePort()
    {
        return remotePort;
    }

    public String getHostName()
    {
        return hostName;
    }

    public String getHardwareAddress()
    {
        return hardwareAddress;
    }

    public int getPid()
    {
        return pid;
    }

    public String getHardwareFingerprint()
    {
        return hardwareFingerprint;
    }

    /**
     * Returns the result of clone() rather than the stored field, so callers do not receive the
     * instance kept by this connection.
     */
    public RelayFeatures getFeatures()
    {
        return features.clone();
    }

    public Channel getChannel()
    {
        return channel;
    }

    /**
     * Both send overloads pass the message straight to the send helper built for this connection's
     * channel; no wrapping or destination is added here.
     */
    public void send(AgentMessage event)
    {
        sender.send(event);
    }

    public void send(RelayMessage event)
    {
        sender.send(event);
    }

    @Override
    public String toString()
    {
        // Only the channel id is printed, so two connections for the same relay print differently.
        return String.format("RelayConnection{ch=%s}", getChannelId());
    }
}
