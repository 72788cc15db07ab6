/*
 * Validates and carries out one request to add a server public-key pin for a host on an agent.
 * doCheckRequirements checks, in a fixed order, the caller's permission, agent feature support,
 * host syntax, alias resolution, free pin capacity, host familiarity and host-certificate match,
 * and each failing check throws. createTask sends the add-pin command through the agent control
 * manager. createSuccessResponse or createErrorResponse then wraps the task or the recorded error.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.HostName;
import com.torrotix.air.devilfish.jms.secure.registration.SHA256Hash;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentAddServerPinTask;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentMetadata;
import com.torrotix.ds.subsys.deploy.agent.management.AgentControlManager;
import com.torrotix.ds.web.param.agent.AgentParam;
import com.torrotix.ds.web.param.pubkeypins.HostNameParam;
import com.torrotix.ds.web.param.pubkeypins.ServerKeystoreAliasParam;

import java.security.cert.X509Certificate;
import java.util.Objects;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.util.PublicSuffixMatcherLoader;

/**
 * Request for AgentAddServerPinCommand.
 *
 */
public class AgentAddServerPinRequest
        extends AgentMaintenanceRequest<
                AgentAddServerPinTask,
                AgentAddServerPinRequest,
                AgentAddServerPinResponse> {

    /**
     * Used only by the pin-capacity check.
     */
    private final AgentFactory agentFactory;
    private final HostNameParam hostParam;
    private final ServerKeystoreAliasParam aliasParam;
    /**
     * May be null; isAllowUnknownHost reads null as false, while getAllowUnknownHostOriginalParam
     * returns the raw value.
     */
    private final Boolean allowUnknownHost;

    AgentAddServerPinRequest(
            ResponseFactory responseFactory,
            AgentFactory agentFactory,
            AgentControlManager agentControlManager,
            AgentParam agentParam,
            HostNameParam hostParam,
            ServerKeystoreAliasParam aliasParam,
            Boolean allowUnknownHost) {
        super(responseFactory, agentControlManager, agentParam);
        this.agentFactory = Objects.requireNonNull(agentFactory);
        this.hostParam = Objects.requireNonNull(hostParam);
        this.aliasParam = Objects.requireNonNull(aliasParam);
        this.allowUnknownHost = allowUnknownHost; // not a required field
    }

    @Override
    protected void doCheckRequirements() {
        // check permission
        requireAgentPermission("Edit Basic Settings");

        // check features
        requireAgentFeature(Agent.Feature.SERVER_PIN_DIST);

        // host syntax requirement
        requireValidHostSyntax();

        // required: pin for host and alias:
        requireKnownAlias();

        // required: must have space:
        requireFreePinSlot();

        // unknown host requirement
        requireKnownHostIfUnknownHostNotAllowed();

        // host and certificate compatibility if enabled
        requireHostAndCertCompatibleIfVerifyServerIdentityEnabled();
    }

    @Override
    protected AgentAddServerPinResponse createErrorResponse() {
        return new AgentAddServerPinResponse(this, getError());
    }

    @Override
    protected AgentAddServerPinResponse createSuccessResponse(AgentAddServerPinTask task) {
        return new AgentAddServerPinResponse(this, task);
    }

    @Override
    protected AgentAddServerPinTask createTask() {
        // Sends both the original alias text and the certificate it resolved to, along with the
        // unknown-host flag after null has been read as false.
        return getAgentControlManager().sendAddServerPinCommand(
                getAgent(),
                getHost(),
                getAliasOriginalParam(),
                isAllowUnknownHost(),
                getCertificate());
    }

    @Override
    protected void addAgentParamFetchHints() {
        // Agent metadata is needed by the pin-limit, known-host and verify-identity checks.
        addFetchAgentMetadataHint();
    }

    // original parameters:

    HostNameParam getHostParam() {
        return hostParam;
    }

    String getHostOriginalParam() {
        return getHostParam().getOriginalParam();
    }

    ServerKeystoreAliasParam getAliasParam() {
        return aliasParam;
    }

    String getAliasOriginalParam() {
        return getAliasParam().getOriginalParam();
    }

    boolean isAllowUnknownHost() {
        // null, as when the field is omitted, counts as not allowed.
        return allowUnknownHost != null && allowUnknownHost;
    }

    Boolean getAllowUnknownHostOriginalParam() {
        return allowUnknownHost;
    }

    // parameter resolution:

    private HostName getHost() {
        return getHostParam().getValue();
    }

    private X509Certificate getCertificate() {
        return getAliasParam().getCertificate();
    }

    private SHA256Hash getPublicKeyFingerprint() {
        return getAliasParam().getPublicKeyFingerprint();
    }

    //
    // Requirements
    //

    private void requireValidHostSyntax() {
        // Syntax is checked in the parameter, just need to instantiate it.
        getHost();
    }

    private void requireKnownAlias() {
        // We've already checked if the alias is known on the central server
        // via the alias param.
        // So, we just need to make sure it was successfully converted to a
        // certificate.
        getCertificate();
    }

    /**
     * The agent factory judges capacity from the agent, host and key fingerprint; the error
     * reports both the host limit and the per-host limit from the agent's metadata.
     */
    private void requireFreePinSlot() {
        Agent agent = getAgent();
        HostName host = getHost();
        SHA256Hash publicKeyFingerprint = getPublicKeyFingerprint();
        if (!agentFactory.isPinSlotFree(agent, host, publicKeyFingerprint)) {
            AgentMetadata metadata = agent.getMetadata();
            throw createBadRequestException(
                    "pin limit exceeded: agent=[%s] host=[%s] hostLimit=%d pinPerHostLimit=%d",
                    getAgentOriginalParam(),
                    getHostOriginalParam(),
                    metadata.getServerPinHostLimit(),
                    metadata.getServerPinPerHostLimit());
        }
    }

    private void requireKnownHostIfUnknownHostNotAllowed() {
        // Host is only required to be known if unknown hosts are
        // not allowed.
        if (isAllowUnknownHost()) {
            // With unknown hosts allowed, the agent's known-host list is never consulted.
            return;
        }

        HostName host = getHost();

        Agent agent = getAgent();
        AgentMetadata metadata = agent.getMetadata();
        boolean known = metadata.isKnownServerHost(host);
        if (!known) {
            throw createBadRequestException(
                    "host unknown to agent: agent=[%s] host=[%s]",
                    getAgentOriginalParam(),
                    getHostOriginalParam());
        }
    }

    private void requireHostAndCertCompatibleIfVerifyServerIdentityEnabled() {
        Agent agent = getAgent();
        AgentMetadata metadata = agent.getMetadata();
        // Without verify server identity on the agent, any host and certificate pairing is
        // accepted.
        if (!metadata.isVerifyServerIdentityEnabled()) {
            return;
        }

        X509Certificate cert = getCertificate();
        String host = getHost().toString();
        // Apache HttpClient's verifier matches the host against the certificate's subject
        // alternative names, falling back to the common name, and uses the public suffix list to
        // limit wildcard matches.
        DefaultHostnameVerifier verifier = new DefaultHostnameVerifier(PublicSuffixMatcherLoader.getDefault());
        try {
            verifier.verify(host, cert);
        }
        catch (SSLException e) {
            // SSLException implies a check failing, could possibly further refine it to
            // SSLPeerUnverifiedException if necessary.
            throw createBadRequestException(
                    e,
                    "host and certificate incompatible and agent has verify server identity enabled: agent=[%s] host=[%s] detail=[%s]",
                    getAgentOriginalParam(),
                    getHostOriginalParam(),
                    e.getMessage());
        }
    }
}
