package com.torrotix.air.devilfish.agentcomm;

import io.netty.util.AttributeKey;
import io.netty.util.AttributeMap;

/**
 * Attributes for associating {@link EndpointId}s with channels and contexts.
 */
public class EndpointIdAttrs {
    /**
     * AttributeKey.valueOf returns the existing key for a name already in use, so other code
     * asking for the same name shares these keys.
     */
    public static final AttributeKey<AgentId> AgentId = AttributeKey.valueOf("AgentId");
    public static final AttributeKey<ServerId> ServerId = AttributeKey.valueOf("ServerId");
    public static final AttributeKey<RelayId> RelayId = AttributeKey.valueOf("RelayId");

    /** The id of the endpoint at the remote end of the channel (i.e. the "peer"). */
    public static final AttributeKey<EndpointId> RemoteId = AttributeKey.valueOf("RemoteId");
    /** The id of the endpoint at the local end of the channel (i.e. "this" endpoint). */
    public static final AttributeKey<EndpointId> LocalId = AttributeKey.valueOf("LocalId");

    public static EndpointId getRemoteId(AttributeMap chOrCtx) {
        return chOrCtx.attr(RemoteId).get();
    }
    
    public static void setRemoteId(AttributeMap chOrCtx, EndpointId remoteId) {
        chOrCtx.attr(RemoteId).set(remoteId);
    }
    
    /**
     * Returns "<unknown>" when no remote id has been set, so log messages need no null check.
     */
    public static String getFormattedRemoteId(AttributeMap chOrCtx) {
        EndpointId id = getRemoteId(chOrCtx);
        if (id == null) {
            return "<unknown>";
        }
        return id.toString();
    }
    
    public static EndpointId getLocalId(AttributeMap chOrCtx) {
        return chOrCtx.attr(LocalId).get();
    }
    
    public static void setLocalId(AttributeMap chOrCtx, EndpointId localId) {
        chOrCtx.attr(LocalId).set(localId);
    }

    /**
     * Returns null both when no remote id is set and when the peer is another kind of endpoint.
     * instanceof is false for null.
     */
    public static AgentId getRemoteAgentId(AttributeMap chOrCtx) {
        EndpointId id = getRemoteId(chOrCtx);
        return id instanceof AgentId ? (AgentId) id : null;
    }
    
    public static RelayId getRemoteRelayId(AttributeMap chOrCtx) {
        EndpointId id = getRemoteId(chOrCtx);
        return id instanceof RelayId ? (RelayId) id : null;
    }
    
    public static ServerId getRemoteServerId(AttributeMap chOrCtx) {
        EndpointId id = getRemoteId(chOrCtx);
        return id instanceof ServerId ? (ServerId) id : null;
    }
}
