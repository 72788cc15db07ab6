/*
 * Serves the REST endpoints for post-processing scripts under /script/postprocessing: list all,
 * fetch one, save, and delete. Each request is handed to one PostProcessingScriptCLIResource,
 * which builds the JSON and does the single-script work. The only direct data access is the list
 * call and the id lookup, both through the factory from FactoryLookup. The protected overrides are
 * hooks that the SecuredResource base uses to render a script in its BASIC, EXTENDED and EXPORT
 * forms and to find the secured object for a UUID.
 */
package com.torrotix.ds.web.rest.script;

import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.subsys.script.PostProcessingScript;
import com.torrotix.ds.subsys.script.PostProcessingScriptFactory;
import com.torrotix.ds.web.cli.rest.deploy.PostProcessingScriptCLIResource;
import com.torrotix.ds.web.param.deploy.PostProcessingScriptParam;
import com.torrotix.ds.web.rest.security.SecuredResource;

import java.util.List;
import java.util.UUID;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/script/postprocessing")
public class PostProcessingScriptResource 
        extends SecuredResource<PostProcessingScript> {
    
    /**
     * Builds a new resource on every call, each with its own cliResource, so callers never share
     * an instance.
     */
    static public PostProcessingScriptResource getInstance() {
        return new PostProcessingScriptResource();
    }
    
    /**
     * All JSON conversion and all single-script reads, saves and deletes go through this helper,
     * so changes to output shape belong there.
     */
    private PostProcessingScriptCLIResource cliResource =
            new PostProcessingScriptCLIResource();

    ///////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Get the basic JSON representation of a post-processing script.
     */
    @Override
    protected JSONObject getBasicJSON(PostProcessingScript target)
            throws Exception {
        return cliResource.toJSON(target, JSONOutputType.BASIC);
    }

    /**
     * Get the extended JSON representation of a script.
     */
    @Override
    protected JSONObject getExtendedJSON(PostProcessingScript target)
            throws Exception {
        // Passes BASIC and EXTENDED together, so the extended form holds the basic fields plus the
        // extended ones rather than replacing them.
        return cliResource.toJSON(
                target, JSONOutputType.BASIC, JSONOutputType.EXTENDED);
    }

    /**
     * Get a list of the basic representation of all registered post-processing
     * scripts. 
     * 
     * @return JSONArray  An array of JSONObjects
     * 
     * @response.representation.200.qname list
     * @response.representation.200.doc Representation of all 
     *                                  post-processing scripts
     * @response.representation.200.mediaType application/json
     * 
     * @response.representation.500.doc  Server error
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAllPostProcessingScripts() throws Exception {
        List<PostProcessingScript> scripts = 
                getPostProcessingScriptFactory().getAllScripts();
        // Each script in the array is rendered by the inherited toJSON with both the BASIC and
        // SECURITY formatters. An empty factory result gives an empty array.
        return super.toJSON(
                scripts, new JSONOutputFormatter[] {JSONOutputType.BASIC, JSONOutputType.SECURITY});
    }

    /**
     * JAX-RS turns the scriptId path segment into a PostProcessingScriptParam before this runs.
     * The lookup and rendering happen in cliResource.
     */
    @GET
    @Path("{scriptId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getScript(@PathParam("scriptId") 
                PostProcessingScriptParam param) throws Exception {
        return cliResource.getPostProcessingScript(param);
    }
    
    /**
     * The raw request body is passed on unparsed. cliResource parses it, stores it and builds the
     * JSON response.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject saveScript(String input) throws Exception {
        return cliResource.savePostProcessingScript(input);
    }
    
    /**
     * Unlike getScript, the path segment is bound as a UUID and then wrapped in a
     * PostProcessingScriptParam for cliResource. The void return means no response body.
     */
    @DELETE
    @Path("{scriptId}")
    public void deleteScript(
            @PathParam("scriptId") UUID id) { 
        cliResource.deletePostProcessingScript(
                new PostProcessingScriptParam(id));
    }
    
    /**
     * The factory is looked up again on each call rather than kept in a field.
     */
    private PostProcessingScriptFactory getPostProcessingScriptFactory() {
        return FactoryLookup.getPostProcessingScriptFactory();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Utility methods
    ///////////////////////////////////////////////////////////////////////////
    
    @Override
    protected UDSecured getSecuredById(UUID id) {
        // Hook for the base class that turns a UUID into the matching script through the factory.
        return getPostProcessingScriptFactory().getScript(id);
    }

    /**
     * Export output uses only the EXPORT formatter, with no BASIC fields added.
     */
    @Override
    protected JSONObject getExportJSON(PostProcessingScript target)
            throws Exception {
        return cliResource.toJSON(target, JSONOutputType.EXPORT);
    }
}
