/*
 * An event that wraps one RelayConnection that must not be null. getRelayId reads the id from that
 * connection, and toString reads the relay id, channel id and channel remote address from it at
 * each call.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

import com.torrotix.air.devilfish.agentcomm.RelayId;

import java.util.Objects;

/**
 * Event carrying a closed {@link RelayConnection}.
 */
public class LocalRelayConnectionDestructionEvent {
    private final RelayConnection connection;
    
    public LocalRelayConnectionDestructionEvent(RelayConnection connection) {
        // A null connection throws here at construction, rather than later in getRelayId or
        // toString.
        this.connection = Objects.requireNonNull(connection);
    }
    
    public RelayId getRelayId() {
        return getConnection().getRelayId();
    }

    public RelayConnection getConnection() {
        return connection;
    }
    
    @Override
    public String toString() {
        return String.format("%s{id=%s, ch=%s, remote=%s}",
                getClass().getSimpleName(),
                getRelayId(),
                getConnection().getChannel().id(),
                getConnection().getChannel().remoteAddress());
    }
}
