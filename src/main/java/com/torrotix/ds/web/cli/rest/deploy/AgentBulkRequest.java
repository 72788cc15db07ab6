/*
 * Base for bulk requests that act on one agent. It keeps the agent parameter and resolves it to an
 * Agent once, then caches it. It also offers checks that turn a missing permission or an
 * unsupported feature into an HTTP error. Subclasses add fetch hints by overriding
 * addAgentParamFetchHints, which runs just before the first resolution.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.web.param.agent.AgentParam;

import java.util.Objects;

abstract class AgentBulkRequest<
        ENTITY,
        REQUEST extends AgentBulkRequest<ENTITY, REQUEST, RESPONSE>,
        RESPONSE extends AgentBulkResponse<ENTITY, REQUEST, RESPONSE>>
                extends BulkRequest<ENTITY, REQUEST, RESPONSE> {

    private final AgentParam agentParam;
    /**
     * Null until getAgent first resolves the parameter.
     */
    private Agent agent;

    AgentBulkRequest(ResponseFactory responseFactory, AgentParam agentParam) {
        super(responseFactory);
        this.agentParam = Objects.requireNonNull(agentParam);
    }

    protected String getAgentOriginalParam() {
        return getAgentParam().getOriginalParam();
    }

    protected AgentParam getAgentParam() {
        return agentParam;
    }

    protected Agent getAgent() {
        Agent x = agent;
        if (x == null) {
            // Hints must be added before getValue, because that call loads the agent. Later calls
            // reuse the cached agent and skip both steps, unless getValue returned null, in which
            // case the next call tries again.
            addAgentParamFetchHints();
            agent = x = getAgentParam().getValue();
        }
        return x;
    }

    /**
     * Adds no hints by default.
     */
    protected void addAgentParamFetchHints() {
    }

    protected void addFetchAgentMetadataHint() {
        getAgentParam().fetch(AgentFactory.AgentFetchHint.METADATA);
    }

    protected void requireAgentPermission(String action) {
        Objects.requireNonNull(action);
        try {
            getAgent().assertAction(action);
        }
        catch (SecurityException e) {
            // A SecurityException from assertAction becomes a forbidden error that names the agent
            // as the caller wrote it, plus the action.
            throw createForbiddenException(
                e, "access denied: agent=[%s] action=[%s]", getAgentOriginalParam(), action);
        }
    }

    protected void requireAgentFeature(Agent.Feature feature) {
        Objects.requireNonNull(feature);
        // A missing feature is reported as a bad request, not as forbidden.
        if (!getAgent().getFeatures().contains(feature)) {
            throw createBadRequestException(
                "agent does not support this operation: agent=[%s]", getAgentOriginalParam());
        }
    }
}
