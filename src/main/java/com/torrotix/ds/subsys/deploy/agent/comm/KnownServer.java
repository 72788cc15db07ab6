/*
 * A server of the cluster that this server may connect to: its id and the agent communication URI
 * it listens on. Immutable; equal when both id and URI are equal.
 */
package com.torrotix.ds.subsys.deploy.agent.comm;

import com.torrotix.air.devilfish.agentcomm.ServerId;

import java.net.URI;
import java.util.Objects;

public class KnownServer {

    private final ServerId serverId;
    private final URI uri;

    public KnownServer(ServerId serverId, URI uri) {
        this.serverId = Objects.requireNonNull(serverId);
        this.uri = Objects.requireNonNull(uri);
    }

    public ServerId getServerId() {
        return serverId;
    }

    public URI getUri() {
        return uri;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof KnownServer)) {
            return false;
        }
        KnownServer other = (KnownServer) obj;
        return serverId.equals(other.serverId) && uri.equals(other.uri);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serverId, uri);
    }

    @Override
    public String toString() {
        return String.format("%s{id=%s, uri=%s}", getClass().getSimpleName(), serverId, uri);
    }
}
