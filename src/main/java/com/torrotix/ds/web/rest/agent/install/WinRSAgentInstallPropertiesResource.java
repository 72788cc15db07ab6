/*
 * Keeps the /agent/installprops/winrs endpoints reachable but does no work in them. Each handler
 * first asserts the "Install Remote Agents" action and then throws the 400 response built by
 * createExceptionForRemovedFeature. Because the permission check comes first, a caller without
 * that action gets whatever assertAction throws instead of the removal message.
 */
package com.torrotix.ds.web.rest.agent.install;

import com.torrotix.ds.security.SecuritySchemaHelper;

import java.util.UUID;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/agent/installprops/winrs")
public class WinRSAgentInstallPropertiesResource {

    @GET
    @Produces("application/json")
    public JSONArray getAllWinRSAgentInstallProperties() throws Exception {
        // This check runs before the removal error, so only callers holding the permission ever
        // see the plain-text explanation.
        SecuritySchemaHelper.getInstance().assertAction("Install Remote Agents");
        throw createExceptionForRemovedFeature();
    }

    @GET
    @Path("{propsId}")
    @Produces("application/json")
    public JSONObject getWinRSAgentInstallProperties(@PathParam("propsId") UUID id) throws Exception {
        SecuritySchemaHelper.getInstance().assertAction("Install Remote Agents");
        throw createExceptionForRemovedFeature();
    }

    @PUT
    @Produces("application/json")
    public JSONObject saveAgentInstallProperties(String input) throws Exception {
        SecuritySchemaHelper.getInstance().assertAction("Install Remote Agents");
        throw createExceptionForRemovedFeature();
    }

    @DELETE
    @Path("{propsId}")
    public void deleteAgentInstallProperties(@PathParam("propsId") UUID id) throws Exception {
        SecuritySchemaHelper.getInstance().assertAction("Install Remote Agents");
        throw createExceptionForRemovedFeature();
    }

    /**
     * Builds a 400 response with a text/plain body and wraps it in the exception. The method
     * returns the exception rather than throwing it, so callers write "throw
     * createExceptionForRemovedFeature()" and the compiler sees that the handler ends there.
     */
    public static WebApplicationException createExceptionForRemovedFeature() {
        return new WebApplicationException(
                Response.status(Response.Status.BAD_REQUEST)
                    .type(MediaType.TEXT_PLAIN)
                    .entity("Support for installing agents with WinRS has been removed")
                    .build());
    }
}
