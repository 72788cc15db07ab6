/*
 * An instance wrapper over the static PinAttrs and EndpointIdAttrs helpers, so peer and endpoint
 * attributes can be reached through an injectable object. It takes any AttributeMap, so it accepts
 * a channel or a handler context. Getters and id setters delegate to the static helpers, while the
 * peer identity, certificate and public-key setters write straight to the PinAttrs keys.
 */
package com.torrotix.air.devilfish.agentcomm;

import io.netty.util.AttributeMap;

import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public class DevilfishAttrHelper {
    
    public String getPeerName(AttributeMap chOrCtx) {
        return PinAttrs.getPeerName(chOrCtx);
    }

    public X500Principal getPeerIdentity(AttributeMap chOrCtx) {
        return PinAttrs.getPeerIdentity(chOrCtx);
    }

    public void setPeerIdentity(AttributeMap chOrCtx, X500Principal peerIdentity) {
        // Writes directly to the PinAttrs key, so getPeerIdentity reads back whatever is stored
        // here.
        chOrCtx.attr(PinAttrs.PeerIdentity).set(peerIdentity);
    }

    public X509Certificate getPeerCertificate(AttributeMap chOrCtx) {
        return PinAttrs.getPeerCertificate(chOrCtx);
    }

    public void setPeerCertificate(AttributeMap chOrCtx, X509Certificate peerCertificate) {
        chOrCtx.attr(PinAttrs.PeerCertificate).set(peerCertificate);
    }

    public PublicKey getPeerPublicKey(AttributeMap chOrCtx) {
        return PinAttrs.getPeerPublicKey(chOrCtx);
    }

    public void setPeerPublicKey(AttributeMap chOrCtx, PublicKey peerPublicKey) {
        chOrCtx.attr(PinAttrs.PeerPublicKey).set(peerPublicKey);
    }

    public EndpointId getRemoteId(AttributeMap chOrCtx) {
        return EndpointIdAttrs.getRemoteId(chOrCtx);
    }
    
    public void setRemoteId(AttributeMap chOrCtx, EndpointId remoteId) {
        EndpointIdAttrs.setRemoteId(chOrCtx, remoteId);
    }

    public String getFormattedRemoteId(AttributeMap chOrCtx) {
        return EndpointIdAttrs.getFormattedRemoteId(chOrCtx);
    }
    
    public EndpointId getLocalId(AttributeMap chOrCtx) {
        return EndpointIdAttrs.getLocalId(chOrCtx);
    }
    
    public void setLocalId(AttributeMap chOrCtx, EndpointId localId) {
        EndpointIdAttrs.setLocalId(chOrCtx, localId);
    }
}
