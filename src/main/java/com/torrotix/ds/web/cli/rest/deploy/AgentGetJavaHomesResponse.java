/*
 * Response to a get-Java-homes request. It holds either the agent's list of Java home members or a
 * WebApplicationException, and getJavaHomes exposes that list under a descriptive name.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.ds.subsys.deploy.agent.AgentJavaHomeListMember;

import java.util.List;

import javax.ws.rs.WebApplicationException;

public class AgentGetJavaHomesResponse
        extends AgentBulkResponse<
            List<AgentJavaHomeListMember>,
            AgentGetJavaHomesRequest,
            AgentGetJavaHomesResponse> {

    /**
     * Constructors are protected; the request's createSuccessResponse and createErrorResponse
     * build the instances.
     */
    protected AgentGetJavaHomesResponse(
            AgentGetJavaHomesRequest request, List<AgentJavaHomeListMember> entity) {
        super(request, entity);
    }

    protected AgentGetJavaHomesResponse(AgentGetJavaHomesRequest request, WebApplicationException error) {
        super(request, error);
    }

    public List<AgentJavaHomeListMember> getJavaHomes() {
        return getEntity();
    }
}
