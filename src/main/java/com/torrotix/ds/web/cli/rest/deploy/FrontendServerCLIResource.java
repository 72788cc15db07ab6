/*
 * Lists and deletes frontend server records over REST. Listing needs the View Network Settings
 * action and turns each FrontendServer from the server factory into a flat JSON object of its IDs,
 * dates, host, address and port. Deleting needs the Edit Network Settings action and maps the
 * factory's boolean result onto an HTTP status. Both endpoints look up the factory on each call,
 * and the class keeps no state between requests.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.server.FrontendServer;
import com.torrotix.ds.subsys.deploy.server.ServerFactory;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;

import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/frontendServer")
@Summary("Resources for viewing and deleting frontend servers.")
public class FrontendServerCLIResource {

    @GET
    @Produces(value = {MediaType.APPLICATION_JSON})
    @Summary("Get a list of frontend servers.")
    @Description("Get information about all frontend servers.")
    public Response getFrontendServers() throws Exception {
        // Checked before the factory is queried, so no server data is read for a caller lacking
        // the action.
        SecuritySchemaHelper.getInstance().assertAction("View Network Settings");
        List<FrontendServer> servers = getServerFactory().getFrontendServers();

        // An empty server list yields an empty JSON array, still sent with status 200.
        JSONArray serversJson = new JSONArray();
        for (FrontendServer server : servers) {
            JSONObject serverJson = new JSONObject();
            serverJson.put("id", server.getId());
            serverJson.put("createdDate", server.getCreatedDate());
            serverJson.put("activeDate", server.getActiveDate());
            serverJson.put("connectedDate", server.getConnectedDate());
            serverJson.put("serverId", server.getServerId());
            serverJson.put("hostname", server.getHostname());
            serverJson.put("ipAddress", server.getIpAddress());
            serverJson.put("port", server.getPort());

            serversJson.put(serverJson);
        }

        return Response.ok().entity(serversJson).build();
    }

    @DELETE
    @Produces(value = {MediaType.TEXT_PLAIN})
    @Path("/{serverId}")
    @Summary("Delete a frontend server.")
    @Description("Used to remove frontend servers which are no longer active.")
    public Response deleteFrontendServer(
            @Required
            @Description("Unique id of the server from installed.properties.")
            @PathParam("serverId")
            ServerId serverId) {

        // The permission check comes before the factory call, so nothing is deleted for a caller
        // lacking the action.
        SecuritySchemaHelper.getInstance().assertAction("Edit Network Settings");
        Response response;
        // A true result from the factory gives 204 No Content; false gives 404 Not Found, and
        // neither response carries a body.
        if (getServerFactory().deleteFrontendServer(serverId)) {
            response = Response.noContent().build();
        }
        else {
            response = Response.status(Response.Status.NOT_FOUND).build();
        }

        return response;
    }

    private ServerFactory getServerFactory() {
        // Looked up on each call rather than kept in a field.
        return FactoryLookup.getServerFactory();
    }
}
