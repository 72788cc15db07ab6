/*
 * Serves REST endpoints under /agentConfigurationTemplate to list, create, read, update and delete
 * agent configuration templates, one at a time or in bulk. It extends SecuredResource: the
 * overridden getBasicJSON and getExtendedJSON supply the fields for the BASIC and EXTENDED output
 * types that toJSON and toResponse are asked for. Create and update parse the same request body: a
 * required name, an optional description, a threshold, and serverUrls and relayUrls arrays that
 * getUrlsFromJson turns into sets. All persistence goes through the factory from FactoryLookup,
 * which is fetched again on every call rather than held in a field.
 */
package com.torrotix.ds.web.rest.agent;

import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.subsys.deploy.agent.AgentConfigurationTemplate;
import com.torrotix.ds.subsys.deploy.agent.AgentConfigurationTemplateFactory;
import com.torrotix.ds.web.param.agent.AgentConfigurationTemplateParam;
import com.torrotix.ds.web.rest.security.SecuredResource;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.security.SecurityResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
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
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * This is a REST resource for Agent Configuration Template
 */
@Path("/agentConfigurationTemplate")
public class AgentConfigurationTemplateResource
        extends SecuredResource<AgentConfigurationTemplate> {
    

    /**
     * Creates a basic JSONObject representation of a template
     * {
     *     "id": "blah",
     *     "name": "qa",
     *     "description": "For use by the QA team as they do their test runs",
     *     "threshold": 10,
     *     "dateCreated":12344242,
     *     "dateModified":12345666,
     *     "serverUrls": ["http://url1", "http://url2"],
     *     "relayUrls": ["http://url1", "http://url3"]
     * }
     * 
     * @throws Exception 
     */
    @Override
    protected JSONObject getBasicJSON(AgentConfigurationTemplate target)
            throws Exception {

        // Copies the scalar fields as the template returns them, so a null description is stored
        // in the JSON as a null entry.
        JSONObject result = new JSONObject();
        result.put("id", target.getId());
        result.put("name", target.getName());
        result.put("description", target.getDescription());
        result.put("threshold", target.getThreshold());
        result.put("dateCreated", target.getDateCreated());
        result.put("dateModified", target.getDateModified());
        
        // add in the serverUrls
        JSONArray serverUrls = new JSONArray();
        // The array is attached before it is filled. Jettison keeps the reference, so URLs added
        // afterwards still appear in the result.
        result.put("serverUrls", serverUrls);
        // An empty URL collection gives an empty array, so the key is always present even when no
        // URLs are set.
        for (String url : target.getServerUrls()) {
            serverUrls.put(url);
        }
        
        // add in the relayUrls
        JSONArray relayUrls = new JSONArray();
        result.put("relayUrls", relayUrls);
        for (String url : target.getRelayUrls()) {
            relayUrls.put(url);
        }
        
        return result;
    }

    /**
     * Adds in the "extendedSecurity" field
     * 
     * @throws Exception 
     */
    @Override
    protected JSONObject getExtendedJSON(AgentConfigurationTemplate temp)
            throws Exception {
        
        JSONObject result = new JSONObject();
        // The EXTENDED output carries only the security block, so clients need BASIC as well to
        // get the template fields.
        result.put("extendedSecurity", getExtendedSecurityJSON(temp));
        return result;
    }
    
    /**
     * Gets a template by the given ID
     */
    @Override
    protected UDSecured getSecuredById(UUID id) {
        // Lets the inherited security code resolve a template straight from a UUID through the
        // factory, without the path parameter converter.
        return getFactory().getById(id);
    }

	/**
	 * Returns a JSONArray of template objects. 
	 * 
	 * @throws Exception 
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
    public Response listTemplates(@Context HttpServletRequest req,
            @Context UriInfo uriInfo) throws Exception {
	    
		// The filter is built from the request and its URI info. The list always uses BASIC plus
		// SECURITY and ignores any output types the caller asks for.
		DeployTableFilter<AgentConfigurationTemplate> filter =
            new DeployTableFilter<AgentConfigurationTemplate>
                    (uriInfo, req, AgentConfigurationTemplate.class);
				
        return toResponse(filter.getResult(), JSONOutputType.BASIC,
                JSONOutputType.SECURITY);
	}
	
	
	/**
	 * Given a JSON representation of an AgentConfigurationTemplate creates 
	 * a new Agent Configuration Template from it in the database
	 * 
	 * @throws Exception 
	 */
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject createTemplate(String input) throws Exception {
	    
	    // get the data from json
	    JSONObject obj = new JSONObject(input);
	    // getString throws JSONException when name is missing, so name is required. optString with
	    // a null default leaves description null when it is absent.
	    String name = obj.getString("name");
	    String description = obj.optString("description", null);
	    
	    // The threshold stays boxed and is passed unchanged to updateConnectionSettings.
	    Integer threshold = JSONUtilities.getIntegerFromJsonObject(obj, 
                "threshold");

	    // getUrlsFromJson calls length() on both arrays, so the body must contain serverUrls and
	    // relayUrls as arrays.
	    JSONArray serverUrls = obj.optJSONArray("serverUrls");
        JSONArray relayUrls = obj.optJSONArray("relayUrls");

	    // actually create it
        SecurityResource secRes = 
                createSecurityResource(
                    AgentConfigurationTemplate.class, getFactory(), obj, 
                        "teamMappings", name);

        // The security resource is created before the template so the template is bound to it at
        // creation. The body and the teamMappings key name are passed to that helper.
        AgentConfigurationTemplate temp = 
                getFactory().create(name, description, secRes);

        // set connection settings
        temp.updateConnectionSettings(threshold, 
                getUrlsFromJson(serverUrls), getUrlsFromJson(relayUrls));
        
	    // return json representation of the new object
	    return toJSON(temp, JSONOutputType.BASIC, JSONOutputType.EXTENDED);
	}
	
	
	/**
	 * Given a JSON representation of an AgentConfigurationTemplate updates the
	 * given database instance
	 * 
	 * @throws Exception 
	 */
	@PUT
	@Path("/{param}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject updateTemplate(
            @PathParam("param") AgentConfigurationTemplateParam param,
            String input) throws Exception {
	    
	    // The path segment has already been converted to the stored template by
	    // AgentConfigurationTemplateParam.
	    AgentConfigurationTemplate temp = param.getValue();
	    
	    // set the values
	    JSONObject obj = new JSONObject(input);
	    // Parsing matches createTemplate. A body without description sets the stored description
	    // to null rather than leaving it as it was.
	    String name = obj.getString("name");
	    String description = obj.optString("description", null);
	    
	    Integer threshold = JSONUtilities.getIntegerFromJsonObject(obj, 
                "threshold");
	    
	    JSONArray serverUrls = obj.optJSONArray("serverUrls");
        JSONArray relayUrls = obj.optJSONArray("relayUrls");
	    
	    // actually do the updates
	    temp.setName(name);
	    temp.setDescription(description);
	    temp.updateConnectionSettings(threshold, getUrlsFromJson(serverUrls), 
	            getUrlsFromJson(relayUrls));
	    
	    // and update the teams mappings
	    JSONArray teams = obj.optJSONArray("teamMappings");
	    // Team mappings change only when the key is present. Leaving it out keeps the existing
	    // mappings, unlike name and description, which are always overwritten.
	    if (teams != null) {
	        saveTeamMappings(temp, teams);
	    }
	    
	    // Returns the updated template in the same BASIC plus EXTENDED shape that createTemplate
	    // returns.
	    return toJSON(temp, JSONOutputType.BASIC, JSONOutputType.EXTENDED);
	}
	
    /**
     * Delete the given ACT
     */
    @DELETE
    @Path("/{param}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteTemplate(
            @PathParam("param") AgentConfigurationTemplateParam param) {

        // Returns 200 with no body once the factory has deleted the resolved template.
        getFactory().delete(param.getValue());
        return Response.ok().build();
    } 
    
    /**
     * Bulk delete. The body is {"agentConfigurationTemplateIds": [...]}, and getJSONArray throws
     * if that key is missing.
     */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteTemplates(String input) throws JSONException {
        JSONObject submittedJson = new JSONObject(input);
        JSONArray agentConfigTemplateIds = submittedJson.getJSONArray("agentConfigurationTemplateIds");
        List<AgentConfigurationTemplateParam> agentConfigTemplateParams = new ArrayList<AgentConfigurationTemplateParam>();
        AgentConfigurationTemplateParam param;
        String id;
        // Every ID is turned into a param before any deletion, so an exception while building a
        // param stops the request before anything is deleted.
        for (int i = 0; i < agentConfigTemplateIds.length(); i++) {
            id = agentConfigTemplateIds.getString(i);
            param = new AgentConfigurationTemplateParam(id);
            agentConfigTemplateParams.add(param);
        }
        for (AgentConfigurationTemplateParam atParam : agentConfigTemplateParams) {
            deleteTemplate(atParam);
        }
        return Response.ok().build();
    }
	

	/**
	 * Gets the given Agent Config Template by ID.
	 * 
	 * @throws Exception 
	 */
	@GET
	@Path("/{param}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject get(
            @PathParam("param") AgentConfigurationTemplateParam param) 
                throws Exception {

        AgentConfigurationTemplate temp = param.getValue();
        // A single-template read returns every output type, including the extended security block.
        return toJSON(temp, JSONOutputType.ALL);
    }
    
    
    /**
     * Takes an array of urls and makes a set
     * @throws JSONException 
     */
    private Collection<String> getUrlsFromJson(JSONArray urls)
            throws JSONException {
        
        // A HashSet drops duplicates and does not keep the order: ["a", "b", "a"] becomes a
        // two-element set.
        Set<String> servers = new HashSet<String>();
        for (int i = 0; i < urls.length(); i++) {
            servers.add(urls.getString(i));
        }
        return servers;
    }
	

	
	/**
	 * Gets the factory
	 */
	private AgentConfigurationTemplateFactory getFactory() {
	    // Looked up on every call; no factory reference is cached on the resource.
	    return FactoryLookup.getAgentConfigurationTemplateFactory();
	}
    
}
