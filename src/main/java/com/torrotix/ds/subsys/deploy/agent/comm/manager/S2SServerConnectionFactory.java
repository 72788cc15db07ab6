/*
 * Builds S2SServerConnection objects, pairing the remote server id and channel with a send helper
 * created from that channel by the injected SendHelperFactory.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelperFactory;

import io.netty.channel.Channel;

import java.util.Objects;

public class S2SServerConnectionFactory
{
    private final SendHelperFactory sendHelperFactory;

    public S2SServerConnectionFactory(SendHelperFactory sendHelperFactory)
    {
        this.sendHelperFactory = Objects.requireNonNull(sendHelperFactory);
    }

    public S2SServerConnection create(ServerId remoteId, Channel channel)
    {
        return new S2SServerConnection(remoteId, channel, sendHelperFactory.createFromChannel(channel));
    }
}
