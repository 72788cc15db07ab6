/*
 * Same shape as the creation event: a remote server id and a list of relay ids, both rejected when
 * null, with the list held and returned exactly as passed in.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.ServerId;

import java.util.List;
import java.util.Objects;

public class RemoteRelayConnectionDestructionEvent
{
    private final ServerId serverId;
    private final List<RelayId> relayIds;

    public RemoteRelayConnectionDestructionEvent(ServerId serverId, List<RelayId> relayIds)
    {
        this.serverId = Objects.requireNonNull(serverId);
        this.relayIds = Objects.requireNonNull(relayIds);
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
        // Prints the runtime class's simple name, so a subclass shows its own name.
        return String.format(
            "%s{id=%s, relays=%s}",
            getClass().getSimpleName(),
            getServerId(),
            relayIds);
    }
}
