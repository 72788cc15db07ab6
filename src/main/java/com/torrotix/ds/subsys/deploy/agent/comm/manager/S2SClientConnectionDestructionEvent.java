/*
 * Event telling that an outbound (this server connected to the peer) server-to-server connection
 * was closed.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

public class S2SClientConnectionDestructionEvent extends S2SConnectionEvent<S2SClientConnection> {

    public S2SClientConnectionDestructionEvent(S2SClientConnection connection) {
        super(connection, connection.getRemoteId(), connection.getChannel());
    }

    @Override
    public void visitServerConnectionListener(AgentCommunicationManager.ServerConnectionListener listener) {
        listener.clientConnectionDestroyed(this);
    }
}
