/*
 * Builds S2SClientConnection objects, giving each one a send helper created from its own channel
 * by the injected SendHelperFactory.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelperFactory;

import io.netty.channel.Channel;

import java.util.Objects;

public class S2SClientConnectionFactory
{
    private final SendHelperFactory sendHelperFactory;

    public S2SClientConnectionFactory(SendHelperFactory sendHelperFactory)
    {
        this.sendHelperFactory = Objects.requireNonNull(sendHelperFactory);
    }

    public S2SClientConnection create(ServerId remoteId, Channel channel)
    {
        return new S2SClientConnection(remoteId, channel, sendHelperFactory.createFromChannel(channel));
    }
}
