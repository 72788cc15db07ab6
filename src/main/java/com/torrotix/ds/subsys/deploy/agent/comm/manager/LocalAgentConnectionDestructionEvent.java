/*
 * An event that wraps one AgentConnection that must not be null. getAgentId reads the id from that
 * connection, and toString reads the agent id, channel id and channel remote address from it at
 * each call.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

import com.torrotix.air.devilfish.agentcomm.AgentId;

import java.util.Objects;

/**
 * Event carrying a closed {@link AgentConnection}.
 */
public class LocalAgentConnectionDestructionEvent {
    private final AgentConnection connection;
    
    public LocalAgentConnectionDestructionEvent(AgentConnection connection) {
        // A null connection throws here at construction, rather than later in getAgentId or
        // toString.
        this.connection = Objects.requireNonNull(connection);
    }
    
    public AgentId getAgentId() {
        return getConnection().getAgentId();
    }

    public AgentConnection getConnection() {
        return connection;
    }
    
    @Override
    public String toString() {
        return String.format("%s{id=%s, ch=%s, remote=%s}",
                getClass().getSimpleName(),
                getAgentId(),
                getConnection().getChannel().id(),
                getConnection().getChannel().remoteAddress());
    }
}
