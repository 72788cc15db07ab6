/*
 * Response to an agent add-server-pin request. It holds either the resulting AgentAddServerPinTask
 * or a WebApplicationException, and echoes the host, alias and allow-unknown-host values as the
 * request received them.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.ds.subsys.deploy.agent.AgentAddServerPinTask;

import javax.ws.rs.WebApplicationException;

public class AgentAddServerPinResponse
        extends AgentMaintenanceResponse<AgentAddServerPinTask, AgentAddServerPinRequest, AgentAddServerPinResponse> {

    public AgentAddServerPinResponse(AgentAddServerPinRequest request, AgentAddServerPinTask entity) {
        super(request, entity);
    }

    public AgentAddServerPinResponse(AgentAddServerPinRequest request, WebApplicationException error) {
        super(request, error);
    }

    /**
     * Each getter reads from the request, not the entity, so it works on error responses too.
     */
    public String getHostOriginalParam() {
        return getRequest().getHostOriginalParam();
    }

    public String getAliasOriginalParam() {
        return getRequest().getAliasOriginalParam();
    }

    public Boolean getAllowUnknownHostOriginalParam() {
        return getRequest().getAllowUnknownHostOriginalParam();
    }
}
