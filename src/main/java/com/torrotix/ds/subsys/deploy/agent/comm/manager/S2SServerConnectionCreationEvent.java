/*
 * Event telling that an inbound (the peer connected to this server) server-to-server connection
 * was established. It wraps the non-null connection, which names the remote server.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

import com.torrotix.air.devilfish.agentcomm.ServerId;

import java.util.Objects;

public class S2SServerConnectionCreationEvent extends S2SConnectionEvent {
    private final S2SServerConnection connection;

    public S2SServerConnectionCreationEvent(S2SServerConnection connection) {
        this.connection = Objects.requireNonNull(connection);
    }

    public S2SServerConnection getConnection() {
        return connection;
    }

    @Override
    public ServerId getRemoteServerId() {
        return connection.getRemoteId();
    }

    @Override
    public void visitServerConnectionListener(AgentCommunicationManager.ServerConnectionListener listener) {
        listener.serverConnectionCreated(this);
    }

    @Override
    public String toString() {
        return String.format("%s{remote=%s, ch=%s}",
                getClass().getSimpleName(),
                getRemoteServerId(),
                connection.getChannel().id());
    }
}
