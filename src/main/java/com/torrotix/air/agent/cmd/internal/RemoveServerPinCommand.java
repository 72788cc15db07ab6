/*
 * Removes a pinned public key, identified by its SHA-256 fingerprint, from a host's entry in the
 * pin directory, then sends the whole pin store to the server. doConfigure parses the host and
 * fingerprint from the props and wraps missing or unparsable values in a RuntimeException that
 * names the command. doExecute logs whether the pin was found and does not fail when it was not.
 * The outcome is therefore SUCCESS either way unless removal throws.
 */
package com.torrotix.air.agent.cmd.internal;

import static java.util.Objects.requireNonNull;

import com.torrotix.air.agent.comm.MessageApiClient;
import com.torrotix.air.devilfish.agentcomm.PublicKeyMultiPinDirectory;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.HostName;
import com.torrotix.air.devilfish.jms.secure.registration.SHA256Hash;

import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

public class RemoveServerPinCommand extends AbstractInternalCommand {
    
    private static final Logger log = Logger.getLogger(RemoveServerPinCommand.class);
    
    private static final String HOST = "host";
    private static final String PUBLIC_KEY_FINGERPRINT = "publicKeyFingerprint";

    private final PublicKeyMultiPinDirectory pinDirectory;
    private final MessageApiClient messageApiClient;
    
    private HostName host;
    private SHA256Hash publicKeyFingerprint;
    
    public RemoveServerPinCommand(final PublicKeyMultiPinDirectory pinDirectory, final MessageApiClient messageApiClient) {
        this.pinDirectory = requireNonNull(pinDirectory);
        this.messageApiClient = requireNonNull(messageApiClient);
    }
    
    protected HostName getHost() {
        return host;
    }
    
    protected void setHost(final String host) {
        if (host == null) { throw new RuntimeException("no host: cmd=" + getCmdId()); }
        
        try {
            // Unlike AddServerPinCommand, an IllegalArgumentException from HostName is wrapped
            // here with the command id.
            this.host = HostName.ofEncoded(host);
        }
        catch (IllegalArgumentException e) {
            throw new RuntimeException("invalid host: cmd=" + getCmdId(), e);
        }
    }
    
    protected SHA256Hash getPublicKeyFingerprint() {
        return publicKeyFingerprint;
    }
    
    protected void setPublicKeyFingerprint(final String publicKeyFingerprint) {
        if (publicKeyFingerprint == null) { throw new RuntimeException("no public key fingerprint: cmd=" + getCmdId()); }
        
        try {
            // Parsed with ofDenseHex; any string it rejects becomes a RuntimeException that names
            // the command.
            this.publicKeyFingerprint = SHA256Hash.ofDenseHex(publicKeyFingerprint);
        }
        catch (IllegalArgumentException e) {
            throw new RuntimeException("invalid public key fingerprint: cmd=" + getCmdId(), e);
        }
    }

    @Override
    protected void doConfigure(final AgentCommandMessage command) {
        final Map<String, String> props = command.getProps();
        
        setHost(props.get(HOST));
        setPublicKeyFingerprint(props.get(PUBLIC_KEY_FINGERPRINT));
    }

    @Override
    protected void doExecute() throws Exception {
        final UUID cmdId = getCmdId();
        final HostName host = getHost();
        final SHA256Hash publicKeyFingerprint = getPublicKeyFingerprint();
        
        log.info(String.format("Removing server pin: cmd=%s host=[%s] pubkeyfp=%s", cmdId, host, publicKeyFingerprint));
        
        // False means no such pin existed; this is logged but does not change the outcome.
        final boolean found = pinDirectory.removePin(host, publicKeyFingerprint);
        
        if (found) {
            log.info(String.format("Server pin removed: cmd=%s host=[%s] pubkeyfp=%s", cmdId, host, publicKeyFingerprint));
        }
        else {
            log.info(String.format("Server pin not found: cmd=%s host=[%s] pubkeyfp=%s", cmdId, host, publicKeyFingerprint));
        }
        
        // update the server with the current pin-store
        messageApiClient.sendServerPins(pinDirectory.getPinInfo());
    }
    
    @Override
    public boolean beginAbort() {
        return false;
    }
    
}
