/*
 * Event telling that an inbound (the peer connected to this server) server-to-server connection
 * was closed.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

public class S2SServerConnectionDestructionEvent extends S2SConnectionEvent<S2SServerConnection> {

    public S2SServerConnectionDestructionEvent(S2SServerConnection connection) {
        super(connection, connection.getRemoteId(), connection.getChannel());
    }

    @Override
    public void visitServerConnectionListener(AgentCommunicationManager.ServerConnectionListener listener) {
        listener.serverConnectionDestroyed(this);
    }
}
