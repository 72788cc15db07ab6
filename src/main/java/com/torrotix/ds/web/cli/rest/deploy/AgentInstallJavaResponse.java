/*
 * Response to a Java install request. It holds either the AgentInstallJavaTask or an error, and
 * echoes the package value as the request received it, read from the request so it is present on
 * error responses too.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.ds.subsys.deploy.agent.AgentInstallJavaTask;

import javax.ws.rs.WebApplicationException;

public class AgentInstallJavaResponse
        extends AgentMaintenanceResponse<AgentInstallJavaTask, AgentInstallJavaRequest, AgentInstallJavaResponse> {

    public AgentInstallJavaResponse(AgentInstallJavaRequest request, AgentInstallJavaTask entity) {
        super(request, entity);
    }

    public AgentInstallJavaResponse(AgentInstallJavaRequest request, WebApplicationException error) {
        super(request, error);
    }

    public String getPackageOriginalParam() {
        return getRequest().getPackageOriginalParam();
    }
}
