/*
 * Builds the ServerState kept for each peer server, all sharing one protocol serializer.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;

import java.util.Objects;

public class ServerStateFactory
{
    private final ProtocolSerializer serializer;

    public ServerStateFactory(ProtocolSerializer serializer)
    {
        this.serializer = Objects.requireNonNull(serializer);
    }

    public ServerState create(ServerId serverId)
    {
        return new ServerState(serverId, serializer);
    }
}
