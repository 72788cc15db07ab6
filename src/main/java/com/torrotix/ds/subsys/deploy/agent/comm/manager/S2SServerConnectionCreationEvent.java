/*
 * Event telling that an inbound (the peer connected to this server) server-to-server connection
 * was established.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

public class S2SServerConnectionCreationEvent extends S2SConnectionEvent<S2SServerConnection> {

    public S2SServerConnectionCreationEvent(S2SServerConnection connection) {
        super(connection, connection.getRemoteId(), connection.getChannel());
    }

    @Override
    public void visitServerConnectionListener(AgentCommunicationManager.ServerConnectionListener listener) {
        listener.serverConnectionCreated(this);
    }
}
