/*
 * Exposes the two WinRS agent-install PUT endpoints, which check the "Install Remote Agents"
 * permission and then always throw the exception built by WinRSAgentInstallPropertiesResource, so
 * no install ever runs.
 */
package com.torrotix.ds.web.rest.agent;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.web.param.agent.AgentParam;
import com.torrotix.ds.web.rest.agent.install.WinRSAgentInstallPropertiesResource;

import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.codehaus.jettison.json.JSONObject;

@Path(value="/agent/winrsInstallAgent")
public class WinRSInstallAgentResource {

    @PUT
    @Path("/{agentId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject winrInstallAgentFromInstallable(@PathParam("agentId") AgentParam param, String input) throws TranslatableException {
        // The permission check comes first, so a caller without it gets the permission failure
        // instead of the exception thrown on the next line.
        SecuritySchemaHelper.getInstance().assertAction("Install Remote Agents");
        throw WinRSAgentInstallPropertiesResource.createExceptionForRemovedFeature();
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject winrsInstallAgent(String input) throws TranslatableException {
        SecuritySchemaHelper.getInstance().assertAction("Install Remote Agents");
        throw WinRSAgentInstallPropertiesResource.createExceptionForRemovedFeature();
    }
}
