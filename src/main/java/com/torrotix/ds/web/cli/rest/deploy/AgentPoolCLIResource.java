/*
 * JAX-RS resource under /agentPool that lets the command line list, create, inspect and delete
 * agent pools, change pool membership and map pools to teams. Listing, creation and lookup are
 * handed to AgentPoolResource. Membership changes act directly on the pool resolved from the query
 * parameter. Deletion goes through the factory obtained from FactoryLookup, and team mappings go
 * through SecuritySchemaHelper. The static JSON template describes the input for creating a pool
 * and is referenced by name in @Template.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentPool;
import com.torrotix.ds.subsys.deploy.agent.AgentPoolFactory;
import com.torrotix.ds.web.param.agent.AgentParam;
import com.torrotix.ds.web.param.agent.AgentPoolParam;
import com.torrotix.ds.web.rest.agent.AgentPoolResource;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;
import com.torrotix.security.rest.team.TeamParam;

import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/agentPool")
@Summary("Resources for working with agent pools.")
public class AgentPoolCLIResource {
    static {
        // The final field is assigned here, before its textual declaration, which Java allows for
        // a simple assignment in a static initializer. JSONException is checked and a static
        // initializer cannot throw it, so it is wrapped; a failure would make class initialization
        // fail.
        try {
            AGENT_POOL_JSON_TEMPLATE = new JSONObject()
                    .put("name", "Name of the agent pool")
                    .put("description", "Description")
                    .put("agents", (new JSONArray())
                    .put("Agent ID or name")
                    .put("Agent ID or name (repeat as necessary)"));
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }   
    }
    
    /**
     * @jsonTemplate
     */
    public static final JSONObject AGENT_POOL_JSON_TEMPLATE;
    
    /**
     * Returns a new instance on every call; the resource keeps no state, so instances are
     * interchangeable.
     */
    public static AgentPoolCLIResource getInstance() {
        return new AgentPoolCLIResource();
    }
    
    @GET
    @Produces({ MediaType.APPLICATION_JSON })
    @Summary("Get information about all agent pools")
    @Description("Return a JSON representation of all agent pools.")
    public JSONArray getAgentPools(@Deprecated @QueryParam("active") Boolean active)
    throws Exception {
        // A missing or true active parameter returns all pools. active=false returns an empty
        // array rather than a list of inactive pools.
        if (active == null || active) {
            List<AgentPool> allAgents = getAgentPoolFactory().getAllAgentPools();
            // The BASIC formatter controls which pool fields appear in each array entry.
            return AgentPoolResource.getInstance().toJSON(allAgents,
                    new JSONOutputFormatter[] { JSONOutputType.BASIC });
        }
        else {
            return new JSONArray();
        }
    }
    
    @PUT
    @Path("/createAgentPool")
    @Summary("Create an agent pool")
    @Produces({ MediaType.APPLICATION_JSON })
    @Template("AGENT_POOL_JSON_TEMPLATE")
    public JSONObject createAgentPool(String input) throws Exception {
        // The raw request body is passed through unparsed; reading and validating the JSON is left
        // to AgentPoolResource.
        return AgentPoolResource.getInstance().saveAgentPool(input);
    }
    
    @PUT
    @Path("/info")
    @Summary("Get information about an agent pool")
    @Description("Returns a JSON representation of an agent pool.")
    @Produces({ MediaType.APPLICATION_JSON })
    public JSONObject getAgentPool(
            @Required
            @Description("Name or ID of the agent pool")
            @QueryParam("pool") AgentPoolParam agentPoolParam)
    throws Exception {
        return AgentPoolResource.getInstance().getAgentPool(agentPoolParam);
    }
    
    @PUT
    @Path("/addAgentToPool")
    @Summary("Add an agent to an agent pool")
    public void addAgentToPool(
            @Required
            @Description("Name or ID of the agent pool")
            @QueryParam("pool") AgentPoolParam agentPoolParam,
            @Required
            @Description("Name or ID of the agent")
            @QueryParam("agent") AgentParam agentParam) {
        // getValue resolves the name-or-ID parameter to the pool entity. The change is made on the
        // pool object itself, and nothing is returned to the client.
        AgentPool agentPool = agentPoolParam.getValue();
        Agent agent = agentParam.getValue();
        agentPool.addAgent(agent);
    }
    
    @DELETE
    @Path("/removeAgentFromPool")
    @Summary("Remove an agent from an agent pool")
    public void removeAgentFromPool(
            @Required
            @Description("Name or ID of the agent pool")
            @QueryParam("pool") AgentPoolParam agentPoolParam,
            @Required
            @Description("Name or ID of the agent")
            @QueryParam("agent") AgentParam agentParam) {
        AgentPool agentPool = agentPoolParam.getValue();
        Agent agent = agentParam.getValue();
        agentPool.removeAgent(agent);
    }

    @DELETE
    @Path("/deleteAgentPool")
    @Summary("Delete an agent pool")
    public void deleteAgentPool(
            @Required
            @Description("Name or ID of the agent pool")
            @QueryParam("pool") AgentPoolParam agentPoolParam) throws Exception {
        AgentPool agentPool = agentPoolParam.getValue();
        // The response is built only on failure; a successful delete returns no body.
        Response response = null;
        
        try {
            getAgentPoolFactory().deleteAgentPool(agentPool);
        }
        catch (RuntimeException e) {
            // Any RuntimeException from the delete becomes an HTTP 409 Conflict with the exception
            // message as the body. Checked exceptions are not caught and propagate as declared.
            response = Response.status(Response.Status.CONFLICT).entity(e.getMessage()).build();
            throw new WebApplicationException(response);
        }
    }
    
    @PUT
    @Path("/teams")
    @Summary("Add an agent pool to a team")
    public void addAgentPoolToTeam(
            @Required
            @Description("Name or ID of the agent pool")
            @QueryParam("agentPool") AgentPoolParam agentPoolParam,
            @Required
            @Description("Name or ID of the team")
            @QueryParam("team") TeamParam teamParam,
            @Description("Name of the type to use. Leave blank if you are using the type \"Standard agent pool\".")
            @QueryParam("type") String typeName) {
        SecuritySchemaHelper helper = SecuritySchemaHelper.getInstance();
        
        // typeName is null when the query parameter is omitted and is passed to the helper
        // unchanged.
        helper.addTeamMapping(agentPoolParam.getValue(), teamParam.getValue(), typeName);
    }
    
    @DELETE
    @Path("/teams")
    @Summary("Remove an agent pool from a team")
    public void removeAgentPoolFromTeam(
            @Required
            @Description("Name or ID of the agent pool")
            @QueryParam("agentPool") AgentPoolParam agentPoolParam,
            @Required
            @Description("Name or ID of the team")
            @QueryParam("team") TeamParam teamParam,
            @Description("Name of the type to use. Leave blank if you are using the type \"Standard agent pool\".")
            @QueryParam("type") String typeName) {
        SecuritySchemaHelper helper = SecuritySchemaHelper.getInstance();
        
        // Must be given the same pool, team and type name used when the mapping was added.
        helper.removeTeamMapping(agentPoolParam.getValue(), teamParam.getValue(), typeName);
    }
    
    // Lookup an AgentPoolFactory
    private AgentPoolFactory getAgentPoolFactory() {
        // The factory is looked up again on every call rather than cached in the resource.
        return FactoryLookup.getAgentPoolFactory();
    }
}
