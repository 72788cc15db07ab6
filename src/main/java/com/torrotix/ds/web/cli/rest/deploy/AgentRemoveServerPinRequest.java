/*
 * Validates one request to make an agent drop a pinned server public key for a named host, then
 * sends that command and wraps the outcome. The overrides give the base request its checks, its
 * task creation and its success and error responses, and the parsed HostName and SHA256Hash are
 * read through the two param objects. Each param also keeps the caller's raw text, which is what
 * error messages and the response echo back. Checks fail by throwing a WebApplicationException: a
 * bad request for caller mistakes, and an internal server error when the server keystore cannot be
 * read.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.HostName;
import com.torrotix.air.devilfish.jms.secure.registration.SHA256Hash;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentMetadata;
import com.torrotix.ds.subsys.deploy.agent.AgentRemoveServerPinTask;
import com.torrotix.ds.subsys.deploy.agent.management.AgentControlManager;
import com.torrotix.ds.subsys.deploy.keystores.KeystoreUnvailableException;
import com.torrotix.ds.subsys.deploy.keystores.ServerKeystoreFactory;
import com.torrotix.ds.web.param.agent.AgentParam;
import com.torrotix.ds.web.param.pubkeypins.HostNameParam;
import com.torrotix.ds.web.param.pubkeypins.SHA256HashParam;

import java.util.Objects;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class AgentRemoveServerPinRequest extends AgentMaintenanceRequest<AgentRemoveServerPinTask, AgentRemoveServerPinRequest, AgentRemoveServerPinResponse> {
    private final ServerKeystoreFactory serverKeystoreFactory;
    private final HostNameParam hostParam;
    private final SHA256HashParam publicKeyFingerprintParam;

    /**
     * All six arguments must be non-null, so a missing collaborator or param fails here with
     * NullPointerException rather than later during checking.
     */
    AgentRemoveServerPinRequest(ResponseFactory responseFactory, AgentControlManager agentControlManager, AgentParam agentParam,
            ServerKeystoreFactory serverKeystoreFactory,
            HostNameParam hostParam,
            SHA256HashParam publicKeyFingerprintParam) {
        super(responseFactory, agentControlManager, agentParam);

        this.serverKeystoreFactory = Objects.requireNonNull(serverKeystoreFactory);

        this.hostParam = Objects.requireNonNull(hostParam);
        this.publicKeyFingerprintParam = Objects.requireNonNull(publicKeyFingerprintParam);
    }

    @Override
    protected void doCheckRequirements() {
        // Order matters: permission and feature come first, then both values are parsed, and only
        // then does requireNotUnsafeToRemove touch the server keystore, so malformed input never
        // costs a keystore read.
        requireAgentPermission("Edit Basic Settings");
        requireAgentFeature(Agent.Feature.SERVER_PIN_DIST);
        requireValidHostSyntax();
        requireValidPublicKeyFingerprintHashSyntax();
        requireNotUnsafeToRemove();
        requireKnownHost();
    }

    @Override
    protected AgentRemoveServerPinResponse createErrorResponse() {
        return new AgentRemoveServerPinResponse(this, getError());
    }

    @Override
    protected AgentRemoveServerPinResponse createSuccessResponse(AgentRemoveServerPinTask task) {
        return new AgentRemoveServerPinResponse(this, task);
    }

    @Override
    protected AgentRemoveServerPinTask createTask() {
        // Sends the parsed host and fingerprint values rather than the caller's raw strings.
        return getAgentControlManager().sendRemoveServerPinCommand(getAgent(), getHost(), getPublicKeyFingerprint());
    }

    @Override
    protected void addAgentParamFetchHints() {
        // requireKnownHost reads getAgent().getMetadata(), so this request asks for the metadata
        // fetch hint.
        addFetchAgentMetadataHint();
    }

    HostNameParam getHostParam() {
        return hostParam;
    }

    /**
     * Raw caller text, kept apart from the parsed value so that messages can still echo input that
     * failed to parse.
     */
    String getHostOriginalParam() {
        return getHostParam().getOriginalParam();
    }

    SHA256HashParam getPublicKeyFingerprintParam() {
        return publicKeyFingerprintParam;
    }

    String getPublicKeyFingerprintOriginalParam() {
        return getPublicKeyFingerprintParam().getOriginalParam();
    }

    private HostName getHost() {
        return getHostParam().getValue();
    }

    private SHA256Hash getPublicKeyFingerprint() {
        return getPublicKeyFingerprintParam().getValue();
    }

    /**
     * This only calls getValue and discards the result, so any rejection of bad host syntax comes
     * from whatever getValue throws.
     */
    private void requireValidHostSyntax() {
        getHost();
    }

    private void requireValidPublicKeyFingerprintHashSyntax() {
        getPublicKeyFingerprint();
    }

    /**
     * Rejects removing the pin of the key the server is using now: if the requested fingerprint
     * equals the active keypair's fingerprint, the request fails as a bad request. Any other
     * well-formed fingerprint passes this check.
     */
    private void requireNotUnsafeToRemove() {
        SHA256Hash fingerprint = getPublicKeyFingerprint();
        SHA256Hash activeFingerprint = getActiveKeypairPublicKeyFingerprint();

        if (activeFingerprint.equals(fingerprint)) {
            throw createBadRequestException(
                    "cannot remove active server public key pin: agent=[%s] host=[%s] pubkeyfp=%s",
                    getAgentOriginalParam(), getHostOriginalParam(), getPublicKeyFingerprintOriginalParam());
        }
    }

    /**
     * A KeystoreUnvailableException becomes a 500 rather than a 400, because the failure is on the
     * server side and not in the caller's input.
     */
    private SHA256Hash getActiveKeypairPublicKeyFingerprint() {
        try {
            return serverKeystoreFactory.getActiveKeypairPublicKeyFingerprint();
        }
        catch (KeystoreUnvailableException e) {
            throw createInternalServerErrorException(e);
        }
    }

    /**
     * Builds a plain-text 500 whose body is the cause's message, and throws it directly. The
     * declared return type only lets the caller write "throw
     * createInternalServerErrorException(e)", which therefore never runs its own throw.
     */
    private WebApplicationException createInternalServerErrorException(Exception cause) {
        Response response = Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                .type(MediaType.TEXT_PLAIN)
                .entity(cause.getMessage())
                .build();
        throw new WebApplicationException(cause.toString(), cause, response);
    }

    /**
     * The host must already be one of the agent's known server hosts in its metadata; otherwise
     * the request fails as a bad request naming the raw agent and host text.
     */
    private void requireKnownHost() {
        HostName host = getHost();
        Agent agent = getAgent();
        AgentMetadata metadata = agent.getMetadata();
        boolean known = metadata.isKnownServerHost(host);

        if (!known) {
            throw createBadRequestException("host unknown to agent: agent=[%s] host=[%s]", getAgentOriginalParam(), getHostOriginalParam());
        }
    }
}
