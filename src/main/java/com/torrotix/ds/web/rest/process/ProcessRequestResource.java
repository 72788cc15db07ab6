/*
 * Serves the REST endpoints under "process/request" for listing process requests, reading one with
 * its properties, trace and child traces, saving its properties, and creating new requests. Every
 * endpoint and every JSON view delegates to a new ProcessRequestAPIHelper, and the resource itself
 * holds only the injected UriInfo.
 */
package com.torrotix.ds.web.rest.process;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.web.cli.rest.deploy.ProcessRequestAPIHelper;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("process/request")
public class ProcessRequestResource extends AbstractResource<ProcessRequest> {
    
    /**
     * JAX-RS injects this per request; it stays null in an instance made by getInstance, and only
     * getProcessRequests reads it.
     */
    @Context 
    UriInfo uriInfo; 
    
    /**
     * Returns a new object on each call rather than a shared one, so it holds no UriInfo.
     */
    public static ProcessRequestResource getInstance() {
        return new ProcessRequestResource();
    }
    
    /**
     * The basic, linked and extended views each delegate to a separate new helper.
     */
    @Override
    protected JSONObject getBasicJSON(ProcessRequest target) throws Exception {
        return new ProcessRequestAPIHelper().getBasicJSON(target);
    }

    @Override
    protected JSONObject getLinkedJSON(ProcessRequest target) throws Exception {
        return new ProcessRequestAPIHelper().getLinkedJSON(target);
    }

    @Override
    protected JSONObject getExtendedJSON(ProcessRequest target) throws Exception {
        return new ProcessRequestAPIHelper().getExtendedJSON(target);
    }
    
    /**
     * Get all process requests.
     * 
     * @return process requests
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getProcessRequests(@Context HttpServletRequest request) throws Exception {
        // Both the servlet request and the injected UriInfo go to the helper, which builds the
        // whole Response.
        return new ProcessRequestAPIHelper().getProcessRequests(request, uriInfo);
    }
    
    /**
     * Get a particular process request.
     * 
     * @param requestId the ID of the requested process request
     * @return the process request 
     */
    @GET
    @Path("{requestId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getProcessRequest(@PathParam("requestId") UUID requestId) throws Exception {
        return new ProcessRequestAPIHelper().getProcessRequest(requestId);
    }
    
    /**
     * Get the Properties for a particular process request.
     * 
     * @param requestId the ID of the requested process request
     * @return the process request properties
     */
    @GET
    @Path("{requestId}/properties")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getProcessRequestProperties(@PathParam("requestId") UUID requestId) 
            throws Exception {
        // Unlike the other reads, this returns an array of properties, not one object.
        return new ProcessRequestAPIHelper().getProcessRequestProperties(requestId);
    }
    
    /**
     * Get the trace for a particular process request.
     * 
     * @param requestId the ID of the requested process request 
     * @return the process request trace
     */
    @GET
    @Path("{requestId}/trace")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getProcessRequestTrace(@PathParam("requestId") UUID requestId) throws Exception {
        return new ProcessRequestAPIHelper().getProcessRequestTrace(requestId);
    }
    
    /**
     * Get the child traces for a particular process request.
     * 
     * @param requestId the ID of the requested process request 
     * @return child process request traces
     */
    @GET
    @Path("{requestId}/traceChildren")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getProcessRequestTraceChildren(@PathParam("requestId") UUID requestId) 
            throws Exception {
        return new ProcessRequestAPIHelper().getProcessRequestTraceChildren(requestId);
    }
    
    /**
     * Save the Properties for a particular process request.
     * 
     * @param requestId the ID of the process request
     * @param input a JSON array of the properties to set on the process request
     * @return the basic JSON representation of the requested outcome
     */
    @PUT
    @Path("/{requestId}/saveProperties")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject saveProperties(@PathParam("requestId") UUID requestId, String input) 
            throws Exception {
        // The raw body is passed as a string; the helper parses it as the JSON array of
        // properties.
        return new ProcessRequestAPIHelper().saveProperties(requestId, input);
    }
    
    /**
     * Request a process.
     * 
     * @param input the JSONObject describing the process request
     * @return the basic JSON representation of the requested outcome
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray requestProcess(String input) throws Exception {
        // The raw body is passed as a string, and the helper's result is returned as a JSON array.
        return new ProcessRequestAPIHelper().requestProcess(input);
    }
}
