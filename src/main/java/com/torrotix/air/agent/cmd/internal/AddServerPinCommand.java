/*
 * Adds a certificate pin for a host to the pin directory, then sends the whole pin store to the
 * server. doConfigure reads host and certificate from the command props and decodes the
 * certificate, throwing RuntimeException if either is missing or the certificate cannot be
 * decoded. doExecute computes the public key SHA-256 fingerprint for logging and adds the pin. It
 * then sends the pin info, both after a normal add and after a pin-limit rejection.
 */
package com.torrotix.air.agent.cmd.internal;

import static java.util.Objects.requireNonNull;

import com.torrotix.air.agent.comm.MessageApiClient;
import com.torrotix.air.devilfish.agentcomm.CertCodec;
import com.torrotix.air.devilfish.agentcomm.PinLimitException;
import com.torrotix.air.devilfish.agentcomm.PublicKeyMultiPinDirectory;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandOutcome;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.HostName;
import com.torrotix.air.devilfish.jms.secure.registration.X509CertificateHelper;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

public class AddServerPinCommand extends AbstractInternalCommand {
    
    private static final Logger log = Logger.getLogger(AddServerPinCommand.class);
    
    private static final String HOST = "host";
    private static final String CERTIFICATE = "certificate";

    private final PublicKeyMultiPinDirectory pinDirectory;
    private final CertCodec certCodec;
    private final MessageApiClient messageApiClient;
    
    private HostName host;
    private X509Certificate certificate;
    
    public AddServerPinCommand(final PublicKeyMultiPinDirectory pinDirectory,
                               final CertCodec certCodec,
                               final MessageApiClient messageApiClient) {
        this.pinDirectory = requireNonNull(pinDirectory);
        this.certCodec = requireNonNull(certCodec);
        this.messageApiClient = requireNonNull(messageApiClient);
    }

    protected HostName getHost() {
        return host;
    }

    protected void setHost(final String host) {
        // The command id is already set by configure, so the message can name the command.
        if (host == null) { throw new RuntimeException("no host: cmd=" + getCmdId()); }
        
        this.host = HostName.ofEncoded(host);
    }

    protected X509Certificate getCertificate() {
        return certificate;
    }
    
    protected void setCertificate(final String certificate) {
        if (certificate == null) { throw new RuntimeException("no certificate: cmd=" + getCmdId()); }
        
        try {
            this.certificate = certCodec.decode(certificate);
        }
        catch (CertificateException e) {
            throw new RuntimeException("cannot decode certificate: cmd=" + getCmdId(), e);
        }
    }
    
    @Override
    protected void doConfigure(final AgentCommandMessage command) {
        final Map<String, String> props = command.getProps();
        
        // Host is read before the certificate, so a message missing both fails on the host.
        setHost(props.get(HOST));
        setCertificate(props.get(CERTIFICATE));
    }

    @Override
    protected void doExecute() throws Exception {
        final UUID cmdId = getCmdId();
        final HostName host = getHost();
        final X509Certificate certificate = getCertificate();

        final X509CertificateHelper helper = new X509CertificateHelper(certificate);
        // The fingerprint is used only in log lines; the pin itself is added from the full
        // certificate.
        final String fingerprint = helper.createPublicKeySHA256Fingerprint().toHex();
        
        log.info(String.format("Adding server pin: cmd=%s host=[%s] pubkeyfp=%s", cmdId, host, fingerprint));
        
        try {
            // False means the pin was already present; both results leave the outcome to become
            // SUCCESS.
            final boolean added = pinDirectory.addPin(host, certificate);
            
            if (added) {
                log.info(String.format("Server pin added: cmd=%s host=[%s] pubkeyfp=%s", cmdId, host, fingerprint));
            }
            else {
                log.info(String.format("Server pin already present: cmd=%s host=[%s] pubkeyfp=%s", cmdId, host, fingerprint));
            }
        }
        catch (PinLimitException e) {
            String reason = e.getMessage();
            // Fallback text when the exception carries no message.
            if (reason == null) { reason = "pin limit exceeded"; }
            
            final String msg = String.format("Cannot add server pin: cmd=%s host=[%s] pubkeyfp=%s reason=[%s]", cmdId, host, fingerprint, reason);
            
            // The stack trace is logged only when debug is enabled; otherwise only the message is
            // logged.
            if (log.isDebugEnabled()) { log.error(msg, e); }
            else { log.error(msg); }

            // FAILURE is recorded instead of thrown so the pin store is still sent below; the base
            // class keeps this FAILURE rather than promoting it.
            setOutcome(CommandOutcome.FAILURE);
        }
        
        // update the server with the current pin-store
        messageApiClient.sendServerPins(pinDirectory.getPinInfo());
    }
    
    @Override
    public boolean beginAbort() {
        return false;
    }
    
}
