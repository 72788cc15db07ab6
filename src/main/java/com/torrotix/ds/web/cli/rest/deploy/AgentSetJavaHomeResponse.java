/*
 * Result of one set-Java-home request, carrying the task or the error, and echoing the requested
 * javahome text through the request.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.ds.subsys.deploy.agent.AgentSetJavaHomeTask;

import javax.ws.rs.WebApplicationException;

public class AgentSetJavaHomeResponse
        extends AgentMaintenanceResponse<AgentSetJavaHomeTask, AgentSetJavaHomeRequest, AgentSetJavaHomeResponse> {

    public AgentSetJavaHomeResponse(AgentSetJavaHomeRequest request,
            AgentSetJavaHomeTask task) {
        super(request, task);
    }

    public AgentSetJavaHomeResponse(AgentSetJavaHomeRequest request,
            WebApplicationException error) {
        super(request, error);
    }

    public String getJavahomeOriginalParam() {
        return getRequest().getJavahomeOriginalParam();
    }
}
