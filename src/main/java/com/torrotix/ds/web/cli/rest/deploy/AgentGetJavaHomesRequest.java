/*
 * Request that lists an agent's Java homes. It requires the JAVA_DIST feature, asks for the agent
 * metadata to be fetched, and builds its result from the metadata's Java home list.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentJavaHomeListMember;
import com.torrotix.ds.web.param.agent.AgentParam;

import java.util.ArrayList;
import java.util.List;

public class AgentGetJavaHomesRequest
        extends AgentBulkRequest<
            List<AgentJavaHomeListMember>,
            AgentGetJavaHomesRequest,
            AgentGetJavaHomesResponse> {

    AgentGetJavaHomesRequest(ResponseFactory responseFactory, AgentParam agentParam) {
        super(responseFactory, agentParam);
    }

    @Override
    protected void doCheckRequirements() {
        requireAgentFeature(Agent.Feature.JAVA_DIST);
    }

    @Override
    protected AgentGetJavaHomesResponse createErrorResponse() {
        return new AgentGetJavaHomesResponse(this, getError());
    }

    @Override
    protected AgentGetJavaHomesResponse createSuccessResponse(List<AgentJavaHomeListMember> entity) {
        return new AgentGetJavaHomesResponse(this, entity);
    }

    @Override
    protected List<AgentJavaHomeListMember> createEntity() {
        // Copying into a new ArrayList means the response holds its own list rather than the
        // metadata's collection.
        return new ArrayList<>(getAgent().getMetadata().getJavaHomes());
    }

    @Override
    protected void addAgentParamFetchHints() {
        addFetchAgentMetadataHint();
    }
}
