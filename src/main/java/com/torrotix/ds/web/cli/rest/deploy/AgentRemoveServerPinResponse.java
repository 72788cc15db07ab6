/*
 * Result of one remove-pin request, holding either the created task or the error. It exposes the
 * host and fingerprint exactly as the caller sent them, read through the request, so output can
 * echo them even when they failed to parse.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.ds.subsys.deploy.agent.AgentRemoveServerPinTask;

import javax.ws.rs.WebApplicationException;

public class AgentRemoveServerPinResponse extends AgentMaintenanceResponse<AgentRemoveServerPinTask, AgentRemoveServerPinRequest, AgentRemoveServerPinResponse> {

    public AgentRemoveServerPinResponse(AgentRemoveServerPinRequest request,
            AgentRemoveServerPinTask task) {
        super(request, task);
    }

    public AgentRemoveServerPinResponse(AgentRemoveServerPinRequest request,
            WebApplicationException error) {
        super(request, error);
    }

    public String getHostOriginalParam() {
        return getRequest().getHostOriginalParam();
    }

    public String getPublicKeyFingerprintOriginalParam() {
        return getRequest().getPublicKeyFingerprintOriginalParam();
    }

}
