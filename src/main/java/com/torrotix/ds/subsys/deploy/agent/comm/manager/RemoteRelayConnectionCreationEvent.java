/*
 * Value event that pairs a remote server's id with a list of relay ids. The list is stored and
 * returned without being copied.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.ServerId;

import java.util.List;

public class RemoteRelayConnectionCreationEvent
{
    private final ServerId serverId;
    private final List<RelayId> relayIds;

    public RemoteRelayConnectionCreationEvent(ServerId serverId, List<RelayId> relayIds)
    {
        this.serverId = serverId;
        // Calling getClass() only dereferences the argument, so a null serverId or relayIds throws
        // NullPointerException here.
        this.serverId.getClass();

        this.relayIds = relayIds;
        this.relayIds.getClass();
    }

    public ServerId getServerId()
    {
        return serverId;
    }

    public List<RelayId> getRelayIds()
    {
        return relayIds;
    }

    public String toString()
    {
        return String.format(
            "%s{id=%s, relays=%s}",
            getClass().getSimpleName(),
            getServerId(),
            relayIds);
    }
}
