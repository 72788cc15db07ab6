/*
 * Serves the known servers as JSON REST under /server: it lists them, reports each one's
 * connectivity status, deletes one by its server id, and lets a frontend server mark itself
 * connected. Listing and connection state both render servers through getBasicJSON via the
 * inherited toJSON. Listing, connection state and delete first assert a named action permission,
 * while connect checks the session instead. Each endpoint fetches the ServerFactory afresh through
 * FactoryLookup.
 */
package com.torrotix.ds.web.rest.server;

import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.ConnectivityState;
import com.torrotix.ds.subsys.deploy.server.Server;
import com.torrotix.ds.subsys.deploy.server.ServerConnectivityState;
import com.torrotix.ds.subsys.deploy.server.ServerFactory;

import java.util.List;
import java.util.Map;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/server")
public class ServerResource extends AbstractResource<Server> {

    @Override
    protected JSONObject getBasicJSON(Server target) throws Exception {
        JSONObject json = new JSONObject();
        json.put("id", target.getId());
        json.put("createdDate", target.getCreatedDate());
        json.put("modifiedDate", target.getModifiedDate());
        json.put("serverId", target.getServerId());
        // Host and port are split out of the server's URI rather than sent as a single address.
        json.put("host", target.getUri().getHost());
        json.put("port", target.getUri().getPort());
        json.put("serverPublicKeyFingerprint", target.getServerPublicKeyFingerPrint());
        json.put("clientPublicKeyFingerprint", target.getClientPublicKeyFingerPrint());
        return json;
    }
    
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getServers() throws Exception {
        // The permission is asserted before the factory is touched, so the check precedes any data
        // access.
        SecuritySchemaHelper.getInstance().assertAction("View Network Settings");
        List<Server> servers = getServerFactory().getServers();
        JSONArray array = toJSON(servers, new JSONOutputFormatter[] { JSONOutputType.BASIC });
        return Response.ok().entity(array).build();
    }
    
    @GET
    @Path("/connectionState")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getConnectionState() throws Exception {
        SecuritySchemaHelper.getInstance().assertAction("View Network Settings");
        // The local server's id is "server-" plus the server.brokerId system property, e.g.
        // brokerId 3 gives "server-3". If the property is unset, string concatenation gives
        // "server-null".
        ServerId serverId = new ServerId("server-" + System.getProperty("server.brokerId"));
        ConnectivityState state = ServiceRegistry.getInstance().getInstance(ConnectivityState.class);
        JSONArray array = new JSONArray();
        // There is one entry per server known to the connectivity service, and its status value is
        // written under "state" next to the basic fields.
        for (Map.Entry<Server, ServerConnectivityState.Status> ent : state.getConnectivityState().entrySet()) {
            Server server = ent.getKey();
            JSONObject serverObject = toJSON(server, JSONOutputType.BASIC);
            serverObject.put("state", ent.getValue());
            // Flags the entry whose server id equals the id built above, so a client can tell
            // which server answered.
            serverObject.put("isCurrentServer", server.getServerId().equals(serverId));
            
            array.put(serverObject);
        }
        return Response.ok().entity(array).build();
    }

    @DELETE
    @Path("/{serverId}")
    @Produces({MediaType.TEXT_PLAIN})
    public Response deleteServer(@PathParam("serverId") String id) {
        
        SecuritySchemaHelper.getInstance().assertAction("Edit Network Settings");
        ServerId serverId = new ServerId(id);
        Server server = getServerFactory().getServerForServerId(serverId);
        // An unknown id yields 400 rather than 404. A found server is deleted and 204 is returned.
        if (server == null) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        getServerFactory().deleteServer(server);
        return Response.noContent().build();
    }
    
    @PUT
    @Path("frontend/{serverId}/connect")
    @Produces({MediaType.TEXT_PLAIN})
    public Response connectFrontendServer(
            @PathParam("serverId") ServerId serverId,
            @Context HttpServletRequest request)
            throws LoginException {
        
        // Only a session whose frontendUserId attribute equals the current user's id may call
        // this. A missing attribute or a different user throws LoginException instead of returning
        // a status code.
        Object frontendUserId = request.getSession().getAttribute("frontendUserId");
        if (frontendUserId == null || !frontendUserId.equals(UserLookup.getUser().getId())) {
            throw new LoginException("This method can only be invoked by a frontend server.");
        }
        
        // The factory's boolean picks the reply: true gives 200, false gives 404.
        if (getServerFactory().connectFrontendServer(serverId)) {
            return Response.ok().build();
        }
        else {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }
    
    /**
     * Looked up on every call instead of being held in a field.
     */
    private ServerFactory getServerFactory() {
        return FactoryLookup.getServerFactory();
    }
}
