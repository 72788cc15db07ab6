/*
 * Event telling that an outbound (this server connected to the peer) server-to-server connection
 * was established.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

public class S2SClientConnectionCreationEvent extends S2SConnectionEvent<S2SClientConnection> {

    public S2SClientConnectionCreationEvent(S2SClientConnection connection) {
        super(connection, connection.getRemoteId(), connection.getChannel());
    }

    @Override
    public void visitServerConnectionListener(AgentCommunicationManager.ServerConnectionListener listener) {
        listener.clientConnectionCreated(this);
    }
}
