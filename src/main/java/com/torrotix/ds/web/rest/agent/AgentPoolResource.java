/*
 * Serves REST endpoints under /agent/pool for agent pools. It lists pools through table filters,
 * reads one pool, lists its resources and agents, creates, copies or renames a pool, replaces or
 * removes its agents, and deletes a pool. It extends SecuredResource: getBasicJSON and
 * getExtendedJSON supply pool fields, agent membership and extended security for toJSON.
 * saveAgentPool is the main write endpoint. It updates when existingId is given, copies when
 * copyId is given, and otherwise creates a pool; in all three cases it then replaces the agent
 * list through setAgentsForAgentPool. The resource factory and security schema helper come through
 * the constructor, while the pool factory is looked up on every call.
 */
package com.torrotix.ds.web.rest.agent;

import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.commons.web.util.HibernateTableFilter;
import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentPool;
import com.torrotix.ds.subsys.deploy.agent.AgentPoolFactory;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceSyncService;
import com.torrotix.ds.web.cli.rest.deploy.ResourceAPIHelper;
import com.torrotix.ds.web.param.agent.AgentParam;
import com.torrotix.ds.web.param.agent.AgentPoolParam;
import com.torrotix.ds.web.rest.security.SecuredResource;
import com.torrotix.ds.web.rest.tag.TagResource;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.security.SecurityResource;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

@Path("/agent/pool")
public class AgentPoolResource extends SecuredResource<AgentPool> {
    /**
     * Used only to find the resources that use a pool, and is passed on to ResourceAPIHelper.
     */
    private ResourceFactory resourceFactory;
    /**
     * A copy of the helper also given to super, kept so it can be passed to ResourceAPIHelper.
     */
    private SecuritySchemaHelper securitySchemaHelper;

    /**
     * Injected per request and used by getAgentPools and getAgentPoolAgents. getAgentPoolsForTable
     * uses its own parameter of the same name instead.
     */
    @Context
    UriInfo uriInfo;

    /**
     * Builds a new resource on every call with the same defaults as the no-arg constructor. It is
     * not a singleton.
     */
    public static AgentPoolResource getInstance() {
        return new AgentPoolResource(SecuritySchemaHelper.getInstance(),
                FactoryLookup.getResourceFactory());
    }

    /**
     * Public no-arg constructor so the container can create the resource. It delegates to the
     * injecting constructor with the shared defaults.
     */
    public AgentPoolResource() {
        this(SecuritySchemaHelper.getInstance(),
                FactoryLookup.getResourceFactory());
    }

    public AgentPoolResource(SecuritySchemaHelper securitySchemaHelper, ResourceFactory resourceFactory) {
        super(securitySchemaHelper);
        // requireNonNull makes a missing dependency fail at construction rather than at first use.
        this.resourceFactory = Objects.requireNonNull(resourceFactory);
        this.securitySchemaHelper = Objects.requireNonNull(securitySchemaHelper);
    }

    @Override
    protected JSONObject getBasicJSON(AgentPool target) throws Exception {
        JSONObject result = new JSONObject();

        result.put("id", target.getId());
        result.put("securityResourceId", target.getSecurityResourceId());
        result.put("name", target.getName());
        result.put("description", target.getDescription());
        result.put("status", target.getStatus());
        // active is the inverse of ghosted, so a ghosted pool is reported as "active": false.
        result.put("active", !target.isGhosted());

        return result;
    }

    @Override
    protected JSONObject getExtendedJSON(AgentPool target) throws Exception {
        JSONObject result = new JSONObject();

        JSONArray agentIds = new JSONArray();
        // agentIds and agents both come from getAgents. The agents are rendered by a new
        // AgentResource with an empty formatter array.
        for (Agent agent : target.getAgents()) {
            agentIds.put(agent.getId());
        }
        result.put("agentIds", agentIds);

        result.put("agents", new AgentResource().toJSON(target.getAgents(),
                new JSONOutputFormatter[] {}));

        result.put("extendedSecurity", getExtendedSecurityJSON(target));

        return result;
    }

    /**
     * Only UUID ids are accepted. Any other type throws IllegalArgumentException with the class in
     * the message, and a null id fails with NullPointerException when the message is built.
     */
    @Override
    public AgentPool restore(Object id) {
        if (id instanceof UUID) {
            AgentPool result =
                    getAgentPoolFactory().getAgentPoolForId((UUID) id);
            return result;
        }

        throw new IllegalArgumentException(
                "Invalid ID type: " + id.getClass());
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAgentPools(@Context HttpServletRequest request)
            throws Exception {
        // Unlike the deprecated endpoints, the output types here come from the request through the
        // filter.
        DeployTableFilter<AgentPool> filter = new DeployTableFilter<AgentPool>(
                uriInfo, request, AgentPool.class);
        return toResponse(filter.getResult(),
                filter.getRequestedOutputTypes());
    }

    @GET
    @Path("/{agentPoolId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getAgentPool(
            @PathParam("agentPoolId") AgentPoolParam agentPoolParam)
            throws Exception {
        AgentPool agentPool = agentPoolParam.getValue();

        return toJSON(agentPool, JSONOutputType.ALL);
    }

    @Deprecated
    @GET
    @Path("/all")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAllAgentPools() throws Exception {
        List<AgentPool> agentPools =
                getAgentPoolFactory().getAllAgentPools();

        return toJSON(agentPools,
                JSONOutputType.BASIC, JSONOutputType.SECURITY);
    }

    @Deprecated
    @GET
    @Path("/table")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getAgentPoolsForTable(
            @Context HttpServletRequest request,
            @Context UriInfo uriInfo) throws Exception {
        HibernateTableFilter<AgentPool> filter =
                new DeployTableFilter<AgentPool>(
                uriInfo, request, AgentPool.class);

        // Starts from the filter's own criteria so the request's filters still apply, then adds a
        // restriction.
        Criteria criteria = filter.createCriteria();
        // Only pools whose ghostedDate equals 0 are counted and returned.
        criteria.add(Restrictions.eq("ghostedDate", 0L));

        QueryResult<AgentPool> resultData = filter.getResult(criteria);

        JSONObject result = new JSONObject();
        // totalRecords comes from the query result, not from the length of the records array.
        result.put("totalRecords", resultData.getTotalRecords());

        JSONArray records = new JSONArray();
        for (AgentPool agentPool : resultData.getResults()) {
            records.put(toJSON(agentPool,
                    JSONOutputType.BASIC, JSONOutputType.SECURITY));
        }
        result.put("records", records);

        return result;
    }

    @GET
    @Path("/{agentPoolId}/resources")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAgentPoolResources(@PathParam("agentPoolId") AgentPoolParam agentPoolParam,
                                           @QueryParam("includeSecurity") Boolean includeSecurity)
            throws Exception {
        AgentPool agentPool = agentPoolParam.getValue();
        List<Resource> resourceList = resourceFactory.getResourcesUsingAgentPool(agentPool);
        // Boolean.TRUE.equals turns an absent or null query parameter into false.
        boolean unboxedIncludeSecurity = Boolean.TRUE.equals(includeSecurity);
        ResourceAPIHelper helper =
                new ResourceAPIHelper(securitySchemaHelper, ResourceSyncService.getInstance(),
                        resourceFactory, FactoryLookup.getTagFactory(), new TagResource(), unboxedIncludeSecurity);
        return helper.formResourceTree(resourceList, false);
    }

    @Deprecated
    @GET
    @Path("/{agentPoolId}/agents")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAgentPoolAgents(
            @PathParam("agentPoolId") AgentPoolParam agentPoolParam,
            @Context HttpServletRequest request) throws Exception {
        AgentPool agentPool = agentPoolParam.getValue();

        // The filter runs over the pool's "agents" collection, and the rows are rendered by
        // AgentResource with the requested output types.
        DeployTableFilter<Agent> filter = new DeployTableFilter<Agent>(
                uriInfo, request, Agent.class, agentPool, "agents");

        return AgentResource.getInstance().toResponse(filter.getResult(),
                filter.getRequestedOutputTypes());
    }

    @PUT
    @Path("/{agentPoolId}/removeAgent/{agentId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject removeAgentPoolAgent(
            @PathParam("agentPoolId") AgentPoolParam agentPoolParam,
            @PathParam("agentId") AgentParam agentParam) {
        AgentPool agentPool = agentPoolParam.getValue();
        Agent agent = agentParam.getValue();

        // Removes one agent only. The other members stay, and the response is an empty JSON
        // object.
        agentPool.removeAgent(agent);
        return new JSONObject();
    }

    @PUT
    @Path("/{agentPoolId}/updateAgents")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray updateAgentPoolAgents(
            @PathParam("agentPoolId") AgentPoolParam agentPoolParam,
            String input) throws Exception {
        AgentPool agentPool = agentPoolParam.getValue();
        JSONObject submittedJson = new JSONObject(input);
        
        // If "agents" is missing, this is null. setAgentsForAgentPool then sets an empty set,
        // which clears the pool's agents.
        JSONArray agentIdArray = submittedJson.optJSONArray("agents"); 

        Set<Agent> agents = setAgentsForAgentPool(agentPool, agentIdArray);
        
        return new AgentResource().toJSON(agents, new JSONOutputFormatter[] {});
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject saveAgentPool(String input) throws Exception {
       JSONObject submittedJson = new JSONObject(input);
       
       // optString without a default returns "" for a missing key, so a pool can be renamed to an
       // empty name.
       String name = submittedJson.optString("name");
       String description = submittedJson.optString("description");
       
       JSONArray agentIdArray = submittedJson.optJSONArray("agents"); 
       JSONArray teamMappings = submittedJson.optJSONArray("teamMappings");
       
       AgentPool agentPool = null;
       
       // existingId is checked first, so copyId is ignored when both are given. An explicit null
       // falls through to the next branch.
       if (submittedJson.has("existingId") &&
               !submittedJson.isNull("existingId")) {
           // if we have an existingId, then this is an existing agent pool
           UUID existingId =
                   UUIDUtil.fromString(submittedJson.getString("existingId"));
           // An existing pool keeps its security resource. Only name, description and team
           // mappings change.
           agentPool = getAgentPoolFactory().getAgentPoolForId(existingId);
           
           agentPool.setName(name);
           agentPool.setDescription(description);
           
           // Update team mappings.
           saveTeamMappings(agentPool, teamMappings);
       }
       else if (submittedJson.has("copyId") && 
               !submittedJson.isNull("copyId")) {
           // The copy branch creates a new pool from the source pool, with a fresh security
           // resource built from the body's team mappings.
           UUID copyId = UUIDUtil.fromString(submittedJson.getString("copyId"));
           AgentPool source = getAgentPoolFactory().getAgentPoolForId(copyId);
           SecurityResource resource = createSecurityResource(AgentPool.class,
                   getAgentPoolFactory(), submittedJson,
                   "teamMappings", name);
           agentPool = getAgentPoolFactory().createAgentPool(name, source, description, resource);
       }
       else {
           SecurityResource resource = createSecurityResource(AgentPool.class,
                   getAgentPoolFactory(), submittedJson,
                   "teamMappings", name);
           agentPool = getAgentPoolFactory().createAgentPool(name, description, resource);
       }
       
       // Runs for all three branches. A body without "agents" leaves even an updated or copied
       // pool with no agents.
       setAgentsForAgentPool(agentPool, agentIdArray);
       
       // Called with no output types, so the response shape depends on SecuredResource's default.
       return toJSON(agentPool);
    }

    /*
     * Takes a agent pool and a json array of agent ids and updates the agent list for the
     * agent pool with the agent corresponding with each of the passed in ids
     */
    private Set<Agent> setAgentsForAgentPool(AgentPool agentPool, JSONArray agentIdArray)
                    throws Exception {
        // Each ID is resolved through AgentParam.getValue. The set removes duplicates as judged by
        // Agent.equals, so ["a", "a", "b"] gives at most two agents.
        Set<Agent> agents = new HashSet<Agent>();
        if (agentIdArray != null) {
            for (int i = 0; i < agentIdArray.length(); i++) {
                String agentIdString = agentIdArray.getString(i);
                
                AgentParam agentParam = new AgentParam(agentIdString);
                Agent agent = agentParam.getValue();
               
                agents.add(agent);
             }
         }
         // Called even when the array is null, in which case the pool gets an empty agent set.
         agentPool.setAgents(agents);
         
         return agents;
    }
    
    @DELETE
    @Path("/{agentPoolId}")
    @Produces(MediaType.APPLICATION_JSON)
    public void deleteAgentPool(
            @PathParam("agentPoolId") AgentPoolParam agentPoolParam) {
        AgentPool agentPool = agentPoolParam.getValue();

        // Deletion is handed to the factory; the void method sends back no body.
        getAgentPoolFactory().deleteAgentPool(agentPool);
    }

    @Override
    protected UDSecured getSecuredById(UUID id) {
        // Delegates to restore, which resolves the UUID through the pool factory.
        return this.restore(id);
    }

    private AgentPoolFactory getAgentPoolFactory() {
        // Fetched on every call rather than injected, unlike resourceFactory.
        return FactoryLookup.getAgentPoolFactory();
    }
}
