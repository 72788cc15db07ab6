/*
 * Builds RelayConnection instances, creating a send helper for each one from its own channel
 * through the injected SendHelperFactory, so callers supply only the id, init message and channel.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelperFactory;
import com.torrotix.air.devilfish.agentcomm.proto.ws.r2s.RelayInitMessage;

import io.netty.channel.Channel;

import java.util.Objects;

public class RelayConnectionFactory
{
    private final SendHelperFactory sendHelperFactory;

    public RelayConnectionFactory(SendHelperFactory sendHelperFactory)
    {
        this.sendHelperFactory = Objects.requireNonNull(sendHelperFactory);
    }

    public RelayConnection create(RelayId id, RelayInitMessage initMessage, Channel channel)
    {
        return new RelayConnection(id, initMessage, channel, sendHelperFactory.createFromChannel(channel));
    }
}
