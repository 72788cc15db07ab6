/*
 * Base of the four server-to-server connection events. Each event knows the remote server it
 * concerns and calls the ServerConnectionListener method that matches its own kind, so the manager
 * can notify listeners with one loop.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

import com.torrotix.air.devilfish.agentcomm.ServerId;

public abstract class S2SConnectionEvent {

    /**
     * The id of the server at the other end of the connection.
     */
    public abstract ServerId getRemoteServerId();

    /**
     * Call the method of the listener that handles this kind of event.
     */
    public abstract void visitServerConnectionListener(
            AgentCommunicationManager.ServerConnectionListener listener);

    @Override
    public String toString() {
        return String.format("%s{remote=%s}", getClass().getSimpleName(), getRemoteServerId());
    }
}
