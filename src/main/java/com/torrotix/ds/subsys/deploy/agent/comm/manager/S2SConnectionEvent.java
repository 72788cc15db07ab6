/*
 * Base of the four server-to-server connection events. Each event wraps the non-null connection
 * it concerns, knows the remote server that connection names and calls the
 * ServerConnectionListener method that matches its own kind, so the manager can notify listeners
 * with one loop.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

import com.torrotix.air.devilfish.agentcomm.ServerId;

import io.netty.channel.Channel;

public abstract class S2SConnectionEvent<C> {
    private final C connection;
    private final ServerId remoteServerId;
    private final Channel channel;

    /**
     * Subclasses read the remote id and channel off the connection, which fails on a null one;
     * both are final in either connection kind, so they are read once.
     */
    protected S2SConnectionEvent(C connection, ServerId remoteServerId, Channel channel) {
        this.connection = connection;
        this.remoteServerId = remoteServerId;
        this.channel = channel;
    }

    public C getConnection() {
        return connection;
    }

    /**
     * The id of the server at the other end of the connection.
     */
    public ServerId getRemoteServerId() {
        return remoteServerId;
    }

    /**
     * Call the method of the listener that handles this kind of event.
     */
    public abstract void visitServerConnectionListener(
            AgentCommunicationManager.ServerConnectionListener listener);

    @Override
    public String toString() {
        return String.format("%s{remote=%s, ch=%s}", getClass().getSimpleName(), getRemoteServerId(), channel.id());
    }
}
