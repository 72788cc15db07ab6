/*
 * Serves the server side of a channel opened by another server and forwards agent and relay
 * messages over it. Each send places the message inside a wrapper message that also names the
 * destination agent or relay id. The wrapper then goes out through the channel's send helper. All
 * three fields are required at construction.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelper;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.AgentMessageWrapperMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.RelayMessageWrapperMessage;

import io.netty.channel.Channel;

import java.util.Objects;

/**
 * Class providing writers of a server web socket connection connected by another
 * server.
 */
public class S2SServerConnection
{
    private final ServerId remoteId;
    private final Channel channel;
    private final SendHelper sender;

    public S2SServerConnection(ServerId remoteId, Channel channel, SendHelper sender)
    {
        this.remoteId = Objects.requireNonNull(remoteId);
        this.channel = Objects.requireNonNull(channel);
        this.sender = Objects.requireNonNull(sender);
    }

    public ServerId getRemoteId()
    {
        return remoteId;
    }

    public Channel getChannel()
    {
        return channel;
    }

    /**
     * Neither destination nor event is checked for null here. Both are set on a fresh wrapper, and
     * the wrapper is sent.
     */
    public void send(AgentId destination, AgentMessage event)
    {
        AgentMessageWrapperMessage msg = new AgentMessageWrapperMessage();
        msg.setDestination(destination);
        msg.setMessage(event);
        sender.send(msg);
    }

    public void send(RelayId destination, RelayMessage event)
    {
        RelayMessageWrapperMessage msg = new RelayMessageWrapperMessage();
        msg.setDestination(destination);
        msg.setMessage(event);
        sender.send(msg);
    }
}
