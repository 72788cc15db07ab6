/*
 * Event telling that an outbound (this server connected to the peer) server-to-server connection
 * was closed. It wraps the non-null connection, which names the remote server.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

import com.torrotix.air.devilfish.agentcomm.ServerId;

import java.util.Objects;

public class S2SClientConnectionDestructionEvent extends S2SConnectionEvent {
    private final S2SClientConnection connection;

    public S2SClientConnectionDestructionEvent(S2SClientConnection connection) {
        this.connection = Objects.requireNonNull(connection);
    }

    public S2SClientConnection getConnection() {
        return connection;
    }

    @Override
    public ServerId getRemoteServerId() {
        return connection.getRemoteId();
    }

    @Override
    public void visitServerConnectionListener(AgentCommunicationManager.ServerConnectionListener listener) {
        listener.clientConnectionDestroyed(this);
    }

    @Override
    public String toString() {
        return String.format("%s{remote=%s, ch=%s}",
                getClass().getSimpleName(),
                getRemoteServerId(),
                connection.getChannel().id());
    }
}
