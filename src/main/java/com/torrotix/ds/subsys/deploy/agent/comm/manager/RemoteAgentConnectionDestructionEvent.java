/*
 * Same shape as the relay events: a remote server id and a list of agent ids, both rejected when
 * null, with the list held and returned exactly as passed in.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.ServerId;

import java.util.List;
import java.util.Objects;

public class RemoteAgentConnectionDestructionEvent
{
    private final ServerId serverId;
    private final List<AgentId> agentIds;

    public RemoteAgentConnectionDestructionEvent(ServerId serverId, List<AgentId> agentIds)
    {
        this.serverId = Objects.requireNonNull(serverId);
        this.agentIds = Objects.requireNonNull(agentIds);
    }

    public ServerId getServerId()
    {
        return serverId;
    }

    public List<AgentId> getAgentIds()
    {
        return agentIds;
    }

    public String toString()
    {
        // Prints the runtime class's simple name, so a subclass shows its own name.
        return String.format(
            "%s{id=%s, agents=%s}",
            getClass().getSimpleName(),
            getServerId(),
            agentIds);
    }
}
