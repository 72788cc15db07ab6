/*
 * Exposes process requests under /processRequest through three calls: POST creates requests, GET
 * by ID reads one, and GET without an ID lists requests in a time window. Every call builds a new
 * ProcessRequestAPIHelper and delegates to it. POST also accepts the older single "resource" field
 * by rewriting the body into a one-element "resources" array.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * This class handles Rest.Web GET and POST actions, generally translates them into ProcessRequestAPIHelper usage.
 */
@Path("/processRequest")
@Summary("Resources for working with generic process requests.")
public class ProcessRequestCLIResource {

    public static final JSONObject REQUEST_JSON_TEMPLATE;
    
    static {
        try {
            REQUEST_JSON_TEMPLATE = new JSONObject()
                .put("processId", "ID of generic process")
                .put("resource", "Deprecated, use 'resources'(ID or path of resource to run the process against)")
                .put("resources",
                     new JSONArray().put("Comma-separated list of IDs or paths of resources to run the process against. "
                                         + "'resource' parameter would be ignored if this is present"))
                .put("processVersion", "(Optional) Version number of the process to run against. -1 (default) represents latest version")
                .put("properties", new JSONObject()
                    .put("Property name", "Property value (Optional)"));
        } 
        catch (JSONException e) {
            // A JSONException while building the template fails class initialization.
            throw new RuntimeException(e);
        }
    }
    
    @POST
    @Summary("Executes new generic process request(s) for resource(s)")
    @Produces("application/json")
    @Template("REQUEST_JSON_TEMPLATE")
    public String requestProcess(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        JSONArray resourcesJsonArray = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "resources");

        if (resourcesJsonArray != null) {                                       // "resources" property list may be empty and thus can't be verified here
            return new ProcessRequestAPIHelper().requestProcess(input).toString();
        }

        String resourceObject = JSONUtilities.getStringFromJsonObject(submittedJson, "resource"); 

        resourcesJsonArray = new JSONArray().put(resourceObject);
        submittedJson.remove("resource");
        submittedJson.put("resources", resourcesJsonArray);
        
        JSONArray result = new ProcessRequestAPIHelper().requestProcess(submittedJson.toString());

        // The rewritten body names exactly one resource, so the result holds one element.
        return result.get(0).toString();
    }

    @GET
    @Path("{requestId}")
    @Produces("application/json")
    public JSONObject getProcessRequest(@Required @Description("Id of process request") @PathParam("requestId") UUID requestId) throws Exception {
        return new ProcessRequestAPIHelper().getProcessRequest(requestId);
    }

    @GET
    @Produces("application/json")
    @Summary("Get information about all generic process requests on the server")
    @Description("This command returns a JSON representation of all generic process requests, up to a maximum of 100.")
    public JSONArray getProcessRequests(
        @QueryParam("startTime")
        @Description("A timestamp, in milliseconds from the UNIX epoch. If you specify this parameter, "
                + "the server includes the process requests that were created after the specified "
                + "timestamp. Defaults to 24 hours ago.")
        Long startTime,
        
        @QueryParam("endTime")
        @Description("A timestamp, in milliseconds from the UNIX epoch. If you specify this parameter, "
                + "the server includes the process requests that were created before the specified "
                + "timestamp. Defaults to the current time.")
        Long endTime,
        
        @DefaultValue("0")
        @QueryParam("startIndex")
        @Description("An index number that specifies the application process request to start "
                + "with. You can use this index number to page through results.")
        int startIndex) throws Exception {
        
        // Missing bounds default to 24 hours before now and to now. For example, with startTime
        // omitted and endTime set 48 hours ago, endTime falls before the default startTime and the
        // call is rejected.
        if (startTime == null) {
            Instant now = Instant.now();
            Instant yesterday = now.minus(1, ChronoUnit.DAYS);
            startTime = yesterday.toEpochMilli();
        }
        
        if (endTime == null) {
            endTime = Instant.now().toEpochMilli();
        }
        
        if (endTime < startTime) {
            throw new WebApplicationException("endTime cannot be before specified startTime");
        }

        return getProcessRequestAPIHelper().getProcessRequests(startTime, endTime, startIndex);
    }

    /**
     * Package-private so code in this package can supply another helper; only the listing call
     * uses it.
     */
    ProcessRequestAPIHelper getProcessRequestAPIHelper() {
        return new ProcessRequestAPIHelper();
    }
}
