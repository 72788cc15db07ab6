/*
 * Result of one uninstall-Java request, carrying the task or the error, and echoing the requested
 * package name through the request.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.ds.subsys.deploy.agent.AgentUninstallJavaTask;

import javax.ws.rs.WebApplicationException;

public class AgentUninstallJavaResponse
        extends AgentMaintenanceResponse<AgentUninstallJavaTask, AgentUninstallJavaRequest, AgentUninstallJavaResponse> {

    public AgentUninstallJavaResponse(AgentUninstallJavaRequest request,
            AgentUninstallJavaTask task) {
        super(request, task);
    }

    public AgentUninstallJavaResponse(AgentUninstallJavaRequest request,
            WebApplicationException error) {
        super(request, error);
    }

    public String getPackageOriginalParam() {
        return getRequest().getPackageOriginalParam();
    }

}
