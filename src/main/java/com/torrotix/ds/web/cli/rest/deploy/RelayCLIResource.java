/*
 * Serves the /relay REST path with two JSON views of agent relays. The /statuses call needs the
 * Settings Tab permission and returns how many relays are in each status. The base call returns
 * the relay list rendered by RelayResource in basic form.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.relay.Relay;
import com.torrotix.ds.web.rest.relay.RelayResource;
import com.torrotix.ds.web.wadl.annotation.Summary;

import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Resource for agent relays CLI
 */
@Path("/relay")
@Summary("Resource for relay cli")
public class RelayCLIResource {

    /**
     * Get relay statuses
     * @return json Object with status count
     *   { "ONLINE" : 1, "OFFLINE" :2 }
     */
    @GET
    @Path("/statuses")
    @Summary("Returns a JSONObject with count of agent relays to status. Expected format:\n"+
            "{\n" +
            "    \"ONLINE\":4,\n" +
            "    \"OFFLINE\":1,\n" +
            "}\n\n"+
            "Requires Settings Tab permission.")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getRelayStatuses() throws JSONException {
        // Checked before any lookup, so a caller without the permission gets no counts.
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");
        
        final JSONObject result = new JSONObject();
        // Keys come from each status's toString. Statuses absent from the factory's map are absent
        // from the result rather than reported as 0.
        final Map<Relay.RelayStatus, Number> map = FactoryLookup.getAgentFactory().getRelayStatusToCount();
        for (Map.Entry<Relay.RelayStatus, Number> ent : map.entrySet()) {
            result.put(ent.getKey().toString(), ent.getValue());
        }
        return result;
    }
    
    @GET
    @Summary("Get information about all relays a user has access to.")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getRelays() throws Exception {
        // Rendering is delegated to RelayResource with only the BASIC formatter, so each relay
        // appears in its basic JSON form.
        List<Relay> relays = FactoryLookup.getRelayFactory().getRelayList();
        return RelayResource.getInstance().toJSON(
                relays,
                new JSONOutputFormatter[] { JSONOutputType.BASIC });
    }
}
