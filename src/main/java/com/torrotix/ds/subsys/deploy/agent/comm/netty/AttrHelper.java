/*
 * Reads and writes per-connection data kept in a Netty AttributeMap, which may be a channel or a
 * handler context, by passing each call to the static PinAttrs and EndpointIdAttrs accessors. The
 * peer methods expose the remote side's certificate identity, and the id methods get or set the
 * endpoint ids stored for the connection.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.EndpointId;
import com.torrotix.air.devilfish.agentcomm.EndpointIdAttrs;
import com.torrotix.air.devilfish.agentcomm.PinAttrs;
import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.ServerId;

import io.netty.util.AttributeMap;

import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public class AttrHelper {

    // peer

    public String getPeerName(AttributeMap chOrCtx) {
        // Peer values come from PinAttrs and are only read here; this class offers no way to set
        // them.
        return PinAttrs.getPeerName(chOrCtx);
    }

    public X500Principal getPeerIdentity(AttributeMap chOrCtx) {
        return PinAttrs.getPeerIdentity(chOrCtx);
    }

    public X509Certificate getPeerCertificate(AttributeMap chOrCtx) {
        return PinAttrs.getPeerCertificate(chOrCtx);
    }

    public PublicKey getPeerPublicKey(AttributeMap chOrCtx) {
        return PinAttrs.getPeerPublicKey(chOrCtx);
    }

    // remote id

    public EndpointId getRemoteId(AttributeMap chOrCtx) {
        // The remote and local id setters store values that the matching getters later read from
        // the same map.
        return EndpointIdAttrs.getRemoteId(chOrCtx);
    }

    public void setRemoteId(AttributeMap chOrCtx, EndpointId remoteId) {
        EndpointIdAttrs.setRemoteId(chOrCtx, remoteId);
    }

    public String getFormattedRemoteId(AttributeMap chOrCtx) {
        return EndpointIdAttrs.getFormattedRemoteId(chOrCtx);
    }

    // local id

    public EndpointId getLocalId(AttributeMap chOrCtx) {
        return EndpointIdAttrs.getLocalId(chOrCtx);
    }

    public void setLocalId(AttributeMap chOrCtx, EndpointId localId) {
        EndpointIdAttrs.setLocalId(chOrCtx, localId);
    }

    // Type-Specific Remote IDs

    public AgentId getRemoteAgentId(AttributeMap chOrCtx) {
        // Typed views of the remote id from EndpointIdAttrs, one for each endpoint kind.
        return EndpointIdAttrs.getRemoteAgentId(chOrCtx);
    }

    public RelayId getRemoteRelayId(AttributeMap chOrCtx) {
        return EndpointIdAttrs.getRemoteRelayId(chOrCtx);
    }

    public ServerId getRemoteServerId(AttributeMap chOrCtx) {
        return EndpointIdAttrs.getRemoteServerId(chOrCtx);
    }

}
