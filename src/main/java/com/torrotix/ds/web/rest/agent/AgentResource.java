/*
 * Serves agent management over REST under /agent. Handlers cover listing and filtering agents,
 * reading one agent with its properties, resources, pools and JMS certificate, and single or bulk
 * actions: save, restart, upgrade, delete, license, discovery, log upload, and
 * configuration-template assignment and migration. Output goes through the inherited
 * toJSON/toResponse machinery, which calls back into getBasicJSON and getExtendedJSON; restore and
 * getSecuredById let the base class load an Agent by UUID. Factories and managers come from static
 * lookups, so handlers share no state except the injected uriInfo field. Some bulk endpoints
 * collect per-id failures, while delete, license and template application stop at the first
 * exception.
 */
package com.torrotix.ds.web.rest.agent;

import com.torrotix.air.devilfish.jms.secure.registration.X509CertificateHelper;
import com.torrotix.air.i18n.I18nException;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.Agent.AgentStatus;
import com.torrotix.ds.subsys.deploy.agent.AgentConfigurationTemplate;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentPool;
import com.torrotix.ds.subsys.deploy.agent.UpgradeHelper;
import com.torrotix.ds.subsys.deploy.agent.discovery.UDAgentDiscoveryScanner;
import com.torrotix.ds.subsys.deploy.agent.management.AgentControlManager;
import com.torrotix.ds.subsys.deploy.license.LicenseServiceLookup;
import com.torrotix.ds.subsys.deploy.license.UCDAgentLicenseType;
import com.torrotix.ds.subsys.deploy.relay.Relay;
import com.torrotix.ds.subsys.deploy.relay.RelayFactory;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.web.cli.rest.deploy.ResourceAPIHelper;
import com.torrotix.ds.web.param.agent.AgentConfigurationTemplateParam;
import com.torrotix.ds.web.param.agent.AgentParam;
import com.torrotix.ds.web.rest.relay.RelayResource;
import com.torrotix.ds.web.rest.security.SecuredResource;
import com.torrotix.ds.web.rest.tag.TagResource;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.security.Action;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.TeamFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

/**
 * Binds the resource to /agent and ties the SecuredResource base to Agent, so the inherited
 * serialization and security helpers work on Agent objects.
 */
@Path("/agent")
public class AgentResource extends SecuredResource<Agent> {
    
    private static final Logger log = Logger.getLogger(AgentResource.class);

    @Context
    UriInfo uriInfo;

    public static AgentResource getInstance() {
        return new AgentResource();
    }

    /**
     * Adds tags on top of the tag-free fields. isCommWebModeSupported is written only when a
     * configuration template is assigned, so a missing key means there is no template rather than
     * false.
     */
    @Override
    protected JSONObject getBasicJSON(Agent target) throws Exception {
        JSONObject result = getBasicJSONWithoutTags(target);
        result.put("tags", new TagResource().toJSON(target.getTags(), JSONOutputType.BASIC));
        AgentConfigurationTemplate temp = target.getConfigurationTemplate();
        if (temp != null) {
            result.put("isCommWebModeSupported", target.isCommWebModeSupported());
        }

        return result;
    }
    
    /**
     * Builds the tag-free BASIC view and returns null, not an empty object, for a null agent.
     * active is the inverse of the deleted flag. The impersonation password is always written as
     * the fixed mask, never the stored value. Being public, it lets other callers serialize an
     * agent without loading its tags.
     */
    public JSONObject getBasicJSONWithoutTags(Agent target) throws JSONException {
        JSONObject result = null;
        if (target != null) {
            result = new JSONObject();
            result.put("id", target.getId());
            result.put("securityResourceId", target.getSecurityResourceId());
            result.put("name", target.getName());
            result.put("active", !target.isDeleted());
            result.put("relayId", target.getRelayId());
            result.put("endpointId", target.getEndpointId());
            result.put("unavailable", target.isUnavailable());
            result.put("licensed", target.isLicensed());
            result.put("licenseType", target.getLicenseType());
            result.put("errors", target.getErrorData());
            result.put("description", target.getDescription());
            result.put("status", target.getAgentStatus());
            result.put("version", target.getAgentVersion());
            result.put("communicationVersion", target.getCommunicationVersion());
            Long lastContact = target.getLastContact();
            if (lastContact != null) {
                // The cast unboxes the Long so the primitive long overload of put is used. The key
                // is left out entirely when the agent has never reported a contact time.
                result.put("lastContact", (long) lastContact);
            }
            long dateCreated = target.getDateCreated();
            result.put("dateCreated", dateCreated);
            result.put("workingDirectory", target.getWorkingDirectory());
            result.put("features", getFeaturesArray(target));
            result.put("impersonationUser", target.getImpersonationUser());
            result.put("impersonationGroup", target.getImpersonationGroup());
            result.put("impersonationPassword", "****");
            result.put("impersonationUseSudo", target.isImpersonationSudo());
            result.put("impersonationForce", target.isImpersonationForce());
        }
        return result;
    }
    
    /**
     * Converts each feature to its name only. An agent with no features yields an empty array.
     */
    protected JSONArray getFeaturesArray(Agent target) {
        JSONArray array = new JSONArray();
        target.getFeatures().forEach(feature -> array.put(feature.getFeatureName()));
        return array;
    }
    
    /**
     * The EXTENDED view carries both property sheets and the security block. The configuration
     * template is included, in its BASIC form, only when one is assigned.
     */
    @Override
    protected JSONObject getExtendedJSON(Agent target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("propSheet", target.getUserDefinedPropSheetJSON());
        result.put("agentPropSheet", target.getAgentPropSheetJSON());
        result.put("extendedSecurity", getExtendedSecurityJSON(target));
        AgentConfigurationTemplate temp = target.getConfigurationTemplate();
        if (temp != null) {
            result.put("configurationTemplate", new AgentConfigurationTemplateResource().toJSON(temp,
                    JSONOutputType.BASIC));
        }
        return result;
    }

    /**
     * Only UUID ids are accepted; any other id type raises IllegalArgumentException.
     * getSecuredById relies on the same rule.
     */
    @Override
    public Agent restore(Object id) {
        if (id instanceof UUID) {
            Agent result = getAgentFactory().getAgentForId((UUID) id);
            return result;
        }
        else {
            throw new IllegalArgumentException("Invalid ID type: " + id.getClass());
        }
    }

    /**
     * When the agent has no JMS certificate the result is an empty object, so clients must test
     * for keys rather than for null. notBefore and notAfter are epoch milliseconds taken from
     * Date.getTime.
     */
    @GET
    @Path("/{agentId}/jmsCertificate")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject doesAgentHaveJmsCertificate(@PathParam("agentId") AgentParam agentParam)
    throws CertificateException, JSONException {
        Agent agent = agentParam.getValue();
        JSONObject result = new JSONObject();
        X509Certificate jmsCert = agent.getCryptoSettings().getJMSCert();
            if (jmsCert != null) {
            result.put("subject", jmsCert.getSubjectDN().getName());
            result.put("issuingAuthority", jmsCert.getIssuerDN().getName());
            result.put("notBefore", jmsCert.getNotBefore().getTime());
            result.put("notAfter", jmsCert.getNotAfter().getTime());
            result.put("fingerprint", new X509CertificateHelper(jmsCert).getSHA256Fingerprint());
        }
        return result;
    }

    /**
     * Lists agents through the table filter. The requested output types get BASIC, SECURITY and
     * LINKED appended, so those fields always appear even if the client asked for none. The list
     * is then enriched with each agent's relay, and the response is rebuilt around the changed
     * array.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAgents(@Context HttpServletRequest request, @Context UriInfo uriInfo) throws Exception {
        DeployTableFilter<Agent> filter = new DeployTableFilter<>(uriInfo, request, Agent.class);
        // Rewrites the status filter before the query runs, because UNAVAILABLE is expressed
        // through the unavailable flag rather than as a stored status.
        updateStatusFilterValues(filter);
        ArrayList<JSONOutputFormatter<?>> outputTypes = new ArrayList<>(Arrays.asList(filter.getRequestedOutputTypes()));
        outputTypes.add(JSONOutputType.BASIC);
        outputTypes.add(JSONOutputType.SECURITY);
        outputTypes.add(JSONOutputType.LINKED);
        Response rsp = toResponse(filter.getResult(), outputTypes.toArray(new JSONOutputFormatter[0]));
        JSONArray json = (JSONArray)rsp.getEntity();
        MultivaluedMap<String, Object> mvm = rsp.getMetadata();

        // The relay list is read as the system user so it does not depend on the caller's
        // permissions. The finally block restores the caller even if the lookup throws. Visibility
        // is applied later through relay.hasRead(), which runs after the caller is back in place.
        SecurityUser user = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());
        List<Relay> relayList;
        try {
            RelayFactory rf = FactoryLookup.getRelayFactory();
            relayList = rf.getRelayList();
        }
        finally {
            UserLookup.setUser(user);
        }

        // Keyed by each relay's endpoint id, which is matched against the agent JSON's relayId
        // value. If two relays share an endpoint id, the later one in the list wins.
        Map<String, Relay> relayMap = new HashMap<String, Relay>(relayList.size());
        for (Relay r : relayList) {
            relayMap.put(r.getEndpointId(), r);
        }

        RelayResource relayResource = RelayResource.getInstance();

        // Check context and update the JSON
        for (int i = 0; i < json.length(); i++) {
            JSONObject jsonO = json.getJSONObject(i);
            if (jsonO.has("relayId") && relayMap.containsKey(jsonO.get("relayId"))) {
                Relay relay = relayMap.get(jsonO.get("relayId"));
                // Only relays the caller may read are embedded. Other agents keep their relayId
                // but get no relay object.
                if (relay != null && relay.hasRead()) {
                    JSONObject relayJson = relayResource.toJSON(relay, JSONOutputType.BASIC);
                    jsonO.put("relay", relayJson);
                }
            }
        }

        // Only the status, the updated array and the Content-Range header carry over from the
        // original response; no other header from its metadata is copied.
        Response.ResponseBuilder rb = Response.status(rsp.getStatus()).entity(json);
        List<Object> contentRangeList = mvm.get("Content-Range");
        if (!contentRangeList.isEmpty()) {
            rb.header("Content-Range", contentRangeList.get(0));
        }

        rsp = rb.build();

        return rsp;
    }

    /**
     * Maps UI status values onto stored fields. Example: a filter of status=UNAVAILABLE becomes
     * status IN (every fully functional status name) plus unavailable=true. A filter naming any
     * fully functional status without UNAVAILABLE instead gets unavailable=false, so agents
     * flagged unavailable drop out. With no status filter, nothing changes.
     */
    protected void updateStatusFilterValues(DeployTableFilter<?> filter) {
        QueryFilter.Filter statusFilter = filter.getFilter("status");
        if (statusFilter != null) {
            List<Object> fullyFunctionalNames = Arrays.stream(AgentStatus.values()).filter(
                    AgentStatus::isFullyFunctional).map(Enum::name).collect(
                    Collectors.toList());
            List<?> values = statusFilter.getValues();
            if (values.contains(AgentStatus.UNAVAILABLE.name())) {
                filter.addFilter("status", QueryFilter.FilterType.IN, fullyFunctionalNames);
                filter.addFilter("unavailable", QueryFilter.FilterType.EQUALS, true);
            }
            else if (!Collections.disjoint(values, fullyFunctionalNames)) {
                filter.addFilter("unavailable", QueryFilter.FilterType.EQUALS, false);
            }
        }
    }

    /**
     * Returns agents with ghostedDate 0 whose id appears in no resource that also has ghostedDate
     * 0.
     */
    @GET
    @Path("/noResource")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAgentsWithNoResource(@Context HttpServletRequest request, @Context UriInfo uriInfo)
    throws Exception {
        DeployTableFilter<Agent> filter = new DeployTableFilter<>(uriInfo, request, Agent.class);
        DetachedCriteria resourceCriteria = DetachedCriteria.forClass(Resource.class);
        resourceCriteria.setProjection(Property.forName("agent.id"));
        // Excluding null agent ids matters: in SQL, NOT IN against a set holding a null yields no
        // rows, which would empty the outer query.
        resourceCriteria.add(Restrictions.isNotNull("agent"));
        resourceCriteria.add(Restrictions.eq("ghostedDate", 0L));

        Criteria criteria = filter.createCriteria();
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Subqueries.propertyNotIn("id", resourceCriteria));
        return toResponse(filter.getResult(criteria), JSONOutputType.BASIC, JSONOutputType.LINKED,
                JSONOutputType.SECURITY);
    }

    /**
     * Builds one root-level entry per agent tag for the sort tree.
     */
    @GET
    @Path("/all/sort/tags")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAllAgentTagsForSorting() throws Exception {
        JSONArray result = new JSONArray();
        JSONObject tagJson = new JSONObject();
        List<Tag> tags = getTagFactory().getAllAgentTags();

        for (Tag tag : tags) {
            tagJson.put("name", tag.getName())
                .put("id", tag.getId())
                .put("description", tag.getDescription())
                .put("isRoot", true)
                .put("color", tag.getColor())
                .put("type", "tag");
            result.put(tagJson);
            // A new object is made after each put; reusing one would make every array slot point
            // at the same object, holding only the last tag's values.
            tagJson = new JSONObject();
        }

        return result;
    }

    /**
     * Builds one root-level entry per team for the sort tree. Admins see every team; other users
     * see only teams where they hold the read action defined for Agent.
     */
    @GET
    @Path("/all/sort/teams")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAllAgentTeamsForSorting() throws Exception {
        JSONArray result = new JSONArray();
        JSONObject teamJson = new JSONObject();
        SecurityUser user = UserLookup.getUser();
        List<TeamSpace> teams;
        if (UserLookup.isAdmin(user)) {
            teams = getTeamFactory().getAllTeams();
        }
        else {
            Action action = SecuritySchemaHelper.getInstance().getReadActionForSecuredClass(Agent.class);
            teams = getTeamFactory().getAllTeamsWhereUserHasAction(user, action);

        }

        for (TeamSpace team : teams) {
            teamJson.put("name", team.getName())
            .put("id", team.getId())
            .put("description", team.getDescription())
            .put("isRoot", true)
            .put("type", "team");
            result.put(teamJson);
            teamJson = new JSONObject();
        }
        return result;
    }

    @GET
    @Path("all/team/{teamId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAgentsByTeam(@PathParam("teamId") String teamId) throws Exception {
        JSONArray agentJson = new JSONArray();
        // The team id is passed as the raw path string, unlike getAgentsByTag, which first parses
        // its id into a UUID.
        List<Agent> agents = getAgentFactory().getAgentsForTeam(FactoryLookup.getTeamFactory().getTeamById(teamId));
        for (Agent agent : agents) {
            agentJson.put(toJSON(agent, JSONOutputType.BASIC, JSONOutputType.LINKED, JSONOutputType.SECURITY));
        }
        return agentJson;
    }

    @GET
    @Path("all/tag/{tagId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAgentsByTag(@PathParam("tagId") String tagId) throws Exception {
        JSONArray agentJson = new JSONArray();
        // UUIDUtil.fromString converts the path value before lookup, so a malformed id fails here
        // before any agent query.
        Tag tag = getTagFactory().getTagForId(UUIDUtil.fromString(tagId));
        List<Agent> agents = getAgentFactory().getAgentsForTag(tag);
        for (Agent agent : agents) {
            agentJson.put(toJSON(agent, JSONOutputType.BASIC, JSONOutputType.LINKED, JSONOutputType.SECURITY));
        }
        return agentJson;
    }

    @GET
    @Path("/{agentId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getAgent(@PathParam("agentId") AgentParam agentParam) throws Exception {
        // The metadata fetch hint must be set before getValue loads the agent, so the metadata
        // output type below has its data.
        agentParam.fetch(AgentFactory.AgentFetchHint.METADATA);

        Agent agent = agentParam.getValue();

        return toJSON(agent, JSONOutputType.ALL, AgentMetadataOutputType.INSTANCE);
    }

    @GET
    @Path("/{agentId}/properties/{propertyName}")
    @Produces("application/text")
    public String getAgentPropertyForName(@PathParam("agentId") AgentParam agentParam,
            @PathParam("propertyName") String propertyName) {
        Agent agent = agentParam.getValue();

        // Returns the property value as plain text with no JSON wrapping.
        return agent.getProperty(propertyName);
    }

    @GET
    @Path("/{agentId}/resources")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAgentResources(@PathParam("agentId") AgentParam agentParam,
            @QueryParam("includeSecurity") Boolean includeSecurity) throws Exception {
        Agent agent = agentParam.getValue();

        List<Resource> resourceList = getResourceFactory().getResourcesUsingAgent(agent);

        // Return it in nested tree structure
        ResourceAPIHelper helper = new ResourceAPIHelper();
        // Only an explicit false turns security JSON off. A missing query parameter arrives as
        // null and keeps the helper's default.
        if (Boolean.FALSE.equals(includeSecurity)) {
            helper.setIncludeSecurityJson(false);
        }
        return helper.formResourceTree(resourceList, false);
    }
    
    /**
     * Lists the pools that contain this agent by filtering pools on agents.id. It uses the
     * injected uriInfo field, and AgentPoolResource serializes only the client-requested output
     * types.
     */
    @Deprecated
    @GET
    @Path("/{agentId}/pools")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAgentPools(@PathParam("agentId") AgentParam agentParam, @Context HttpServletRequest request)
            throws Exception {
        Agent agent = agentParam.getValue();
        DeployTableFilter<AgentPool> filter = new DeployTableFilter<>(uriInfo, request, AgentPool.class);
        filter.addFilter("agents.id", QueryFilter.FilterType.EQUALS, agent.getId());
        return AgentPoolResource.getInstance().toResponse(filter.getResult(),
                filter.getRequestedOutputTypes());
    }

    /**
     * Creates or updates the agent first, so it exists before impersonation, template and team
     * mappings are applied. The sudo and force flags come from Boolean.valueOf on the string, so a
     * missing value or anything but "true" (any case) yields false.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject saveAgent(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);

        // get and set details of new or existing agent
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        UCDAgentLicenseType licenseType = JSONUtilities.getEnumFromJsonObject(submittedJson,
                UCDAgentLicenseType.class, "licenseType");

        // 1. edit an existing agent, 2. This is a new instance
        Agent agent = getAgentFactory().createOrUpdateAgent(name, description, licenseType, existingId);

        // set impersonation properties on the Agent
        String impersonationUser = JSONUtilities.getStringFromJsonObject(submittedJson, "impersonationUser");
        String impersonationGroup = JSONUtilities.getStringFromJsonObject(submittedJson, "impersonationGroup");
        String impersonationPassword = JSONUtilities.getStringFromJsonObject(submittedJson, "impersonationPassword");
        Boolean impersonationUseSudo = Boolean.valueOf(JSONUtilities.getStringFromJsonObject(submittedJson, "impersonationUseSudo"));
        Boolean impersonationForce = Boolean.valueOf(JSONUtilities.getStringFromJsonObject(submittedJson, "impersonationForce"));
        // optString with a null default separates an absent key from a present one. Only a present
        // key changes the template, so updates that omit it leave the current template in place.
        String configurationTemplateRef = submittedJson.optString("configurationTemplate", null);

        getAgentFactory().setImpersonation(agent, impersonationUser, impersonationGroup, impersonationPassword,
                    impersonationUseSudo, impersonationForce);

        if (configurationTemplateRef != null) {
            agent.setConfigurationTemplate(new AgentConfigurationTemplateParam(configurationTemplateRef));
        }
        // create team mappings for the agent
        JSONArray teamMappings = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "teamMappings");
        // Team mappings are applied last, after the agent has been created or updated.
        saveTeamMappings(agent, teamMappings);

        return toJSON(agent, JSONOutputType.BASIC, JSONOutputType.EXTENDED);
    }

    /**
     * Runs a connectivity test on the agent and returns the manager's output under the "log" key.
     */
    @PUT
    @Path("/{agentId}/connectivity")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject runAgentConnectivityTest(@PathParam("agentId") AgentParam agentParam) throws Exception {
        Agent agent = agentParam.getValue();

        JSONObject response = new JSONObject();
        response.put("log", getAgentControlManager().runConnectivityTest(agent));

        return response;
    }

    /**
     * Instance hook for the control manager, used by the connectivity test and log-upload
     * endpoints. restartAgent and migrateConfiguration call AgentControlManager.getInstance()
     * directly instead.
     */
    protected AgentControlManager getAgentControlManager() {
        return AgentControlManager.getInstance();
    }

    /**
     * Collects two kinds of failure: ids whose lookup throws SecurityException, and agents the
     * factory reports it could not restart. Example: three ids where one is not visible and one
     * fails to restart gives 409 CONFLICT with two ids in the body. With no failures the reply is
     * an empty 200. A malformed id fails in UUIDUtil.fromString, outside the try, and ends the
     * whole request.
     */
    @PUT
    @Path("/restart")
    @Produces(MediaType.APPLICATION_JSON)
    public Response restartAgents(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        JSONArray agentArray = submittedJson.getJSONArray("agentIds");
        if (agentArray == null) {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }

        List<Agent> agents = new ArrayList<>(agentArray.length());
        JSONArray failedAgentIds = new JSONArray();
        for (int i = 0; i < agentArray.length(); i++) {
            String agentId = agentArray.getString(i);
            UUID agentUuid = UUIDUtil.fromString(agentId);
            try {
                Agent agent = getAgentFactory().getAgentForId(agentUuid);
                agents.add(agent);
            }
            catch (SecurityException ex) {
                log.warn("User doesnt have permission to view agent to restart", ex);
                failedAgentIds.put(agentId);
            }
        }

        // the agents returned here could not be restarted
        agents = getAgentFactory().restartAgents(agents);
        for (Agent agent : agents) {
            // These are appended as the agent's id value, while lookup failures above were stored
            // as the submitted string.
            failedAgentIds.put(agent.getId());
        }

        Response response = null;
        if (failedAgentIds.length() == 0) {
            response = Response.ok().build();
        }
        else {
            response = Response.status(Response.Status.CONFLICT)
                    .entity(failedAgentIds).build();
        }

        return response;

    }
    

    /**
     * Requires the "Edit Basic Settings" action before any signal is sent. A null status means the
     * agent has not yet contacted the server. That case is only logged and still answers 200, so
     * callers cannot tell it from a sent restart.
     */
    @GET
    @Path("/{agentId}/restart")
    @Produces(MediaType.APPLICATION_JSON)
    public Response restartAgent(@PathParam("agentId") AgentParam agentParam) throws Exception {
        Response response = null;
        Agent agent = agentParam.getValue();
        if (agent == null ) {
            response = Response.status(Response.Status.NOT_FOUND).build();
        }
        else {
            agent.assertAction("Edit Basic Settings");
            // If base connection info is set, connect, otherwise wait for agent to connect
            if (agent.getAgentStatus() != null) {
                log.info("Sending restart signal to agent : " + agent.getName());
                AgentControlManager.getInstance().sendRestartSignal(agent);
            }
            else {
                log.info("Cannot restart: " + agent.getName() + ". Waiting for agent to make first contact with server.");
            }

            response = Response.ok().build();
        }

        return response;

    }

    /**
     * Builds every AgentParam first and resolves each inside the try, so both lookup and upgrade
     * failures are recorded per id. Example: ids a and b fail, so failedIds becomes "a, b, " and
     * the trim of two characters gives "a, b" for the exception. The old-Java warning is
     * accumulated with OR and returned only when nothing failed.
     */
    @PUT
    @Path("/upgrade")
    @Produces(MediaType.APPLICATION_JSON)
    public Response upgradeAgents(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        JSONArray agentArray = submittedJson.getJSONArray("agentIds");
        if (agentArray == null) {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
        
        List<AgentParam> agentParams = new ArrayList<>();
        for (int i = 0; i < agentArray.length(); i++) {
            String id = agentArray.getString(i);
            agentParams.add(new AgentParam(id));
        }

        boolean oldAgentFound = false;
        String failedIds = "";
        for (AgentParam param : agentParams) {
            try {
                Agent agent = param.getValue();
                getAgentFactory().upgradeAgent(agent);
                // The Java check runs after the upgrade call, so an agent on old Java is still
                // sent the upgrade, and the result only adds a warning.
                oldAgentFound |= agent.isUsingOldJava();
            }
            catch (Exception e) {
                failedIds += param.getOriginalParam() + ", ";
            }
        }
        if (failedIds.isEmpty()) {
            Response response;
            if (oldAgentFound) {
                response = Response.ok(TranslateUtil.i18n("Some agent java versions reported as < 1.8. Upgrade " +
                        "may not succeed.")).build();
            }
            else {
                response = Response.ok().build();
            }
            return response;
        }

        failedIds = failedIds.substring(0, failedIds.length() - 2);
        throw new TranslatableException("Unable to upgrade the agents listed below. See the server log for additional details. " +
                "Typically this is caused by the user not having adequate permissions. %s", failedIds);
    }
    
    /**
     * agent is still null in the catch block when getValue itself failed. In that case the message
     * uses the raw path value instead of the agent's name and endpoint id.
     */
    @GET
    @Path("/{agentId}/upgrade")
    @Produces(MediaType.APPLICATION_JSON)
    public Response upgradeAgent(@PathParam("agentId") AgentParam agentParam) throws Exception {
        Agent agent = null;
        try {
            agent = agentParam.getValue();
            getAgentFactory().upgradeAgent(agent);
            if (agent.isUsingOldJava()) {
                return Response.ok(TranslateUtil.i18n("Agent java version reported as < 1.8. Upgrade " +
                        "may not succeed.")).build();
            }
        }
        catch (Exception e) {
            if (agent != null) {
                throw new TranslatableException("Unable to upgrade the following agent: '%1' '%2' '%3'", e,
                        agent.getName(), agent.getEndpointId(), e.getMessage());
            }
            else {
                throw new TranslatableException("Unable to upgrade the following agent: '%1' '%2'", e,
                        agentParam.getOriginalParam(), e.getMessage());
            }
        }
        return Response.ok().build();
    }

    /**
     * Streams the agent upgrade jar from the location given by UpgradeHelper as an attachment. If
     * the file is missing, it logs the absolute path and returns 404.
     */
    @GET
    @Path("/upgradeJar")
    @Produces("application/octet-stream")
    public Response getAgentUpgradeJar() throws Exception {
        log.debug("Retrieved request for the upgrade jar!");
        Response result = null;

        File jarFile = new File(UpgradeHelper.getInstance().getAgentUpgradeJarLocation());
        if (jarFile.exists()) {
            result = Response.ok(new FileInputStream(jarFile), "application/octet-stream")
                    .header("content-disposition","attachment; filename = air-agentupgrade.jar")
                    .build();
        }
        else {
            log.error("Agent Upgrade Jar not found in location : " + jarFile.getAbsolutePath());
            result = Response.status(Response.Status.NOT_FOUND).build();
        }
        return result;
    }
    
    /**
     * Every id is wrapped first, then each agent is resolved and deleted in order. Nothing catches
     * per agent, so the first exception propagates and later ids are not processed.
     */
    @DELETE
    @Path("/delete")
    @Consumes(MediaType.APPLICATION_JSON)
    public void deleteAgents(String input) throws JSONException {
        JSONObject submittedJson = new JSONObject(input);
        JSONArray agentArray = submittedJson.getJSONArray("agentIds");
        if (agentArray == null) {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
        
        List<AgentParam> agentParams = new ArrayList<>();
        for (int i = 0; i < agentArray.length(); i++) {
            String id = agentArray.getString(i);
            agentParams.add(new AgentParam(id));
        }

        for (AgentParam param : agentParams) {
            Agent agent = param.getValue();
            getAgentFactory().deleteAgent(agent);
        }
    }

    @DELETE
    @Path("/{agentId}")
    @Produces(MediaType.APPLICATION_JSON)
    public void deleteAgent(@PathParam("agentId") AgentParam agentParam) {
        Agent agent = agentParam.getValue();

        getAgentFactory().deleteAgent(agent);
    }

    /**
     * Lets the security base load the secured object through restore, so only UUID ids work.
     */
    @Override
    protected UDSecured getSecuredById(UUID id) {
        return restore(id);
    }

    @PUT
    @Path("/{agentId}/license")
    @Produces("text/plain")
    public Response licenseAgent(@PathParam("agentId") AgentParam agentParam) {
        Agent agent = agentParam.getValue();
        getAgentFactory().licenseAgent(agent);
        return Response.ok().build();
    }

    /**
     * Resolves each id with getAgentForId, not AgentParam. A bad id or a licensing failure aborts
     * the loop, and agents handled before it keep their new state.
     */
    @PUT
    @Path("/license")
    @Produces("text/plain")
    public Response licenseAgents(String input) throws Exception {
        JSONObject json = new JSONObject(input);
        JSONArray agentIdsJson = JSONUtilities.getJsonArrayFromJsonObject(json, "agentIds");
        for (int i = 0; i < agentIdsJson.length(); i++) {
            String idString = agentIdsJson.getString(i);
            UUID id = UUIDUtil.fromString(idString);
            Agent agent = getAgentFactory().getAgentForId(id);
            getAgentFactory().licenseAgent(agent);
        }
        return Response.ok().build();
    }

    /**
     * Requires the "Settings Tab" action. The hosts text is split on newlines, and each line
     * becomes one scan target. String.split drops trailing empty strings, so a final newline adds
     * no host, but a blank line in the middle stays as an empty entry and a CRLF line keeps its
     * trailing carriage return.
     */
    @PUT
    @Path("/discover")
    @Produces("text/plain")
    public Response discoverAgents(String input) throws JSONException, IOException {
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");
        JSONObject json = new JSONObject(input);
        String hosts = JSONUtilities.getStringFromJsonObject(json, "hosts");
        String hostStrings[] = hosts.split("\n");
        UDAgentDiscoveryScanner scanner = getScanner(hostStrings);
        scanner.scan();
        return Response.ok().build();
    }

    /**
     * The scanner is always built with a port list holding only "22" and the fixed second argument
     * "open". The hosts pass through unchanged.
     */
    protected UDAgentDiscoveryScanner getScanner(String... hostStrings) {
        List<String> ports = new ArrayList<>();
        ports.add("22");
        return new UDAgentDiscoveryScanner(ports, "open", hostStrings);
    }

    /**
     * Needs the global "Manage Security" action and read access to the agent. Setting the JMS
     * certificate to null removes it.
     */
    @DELETE
    @Path("/{agent}/jmsCert")
    public void revokeJMSCertificate(@PathParam("agent") AgentParam agentParam) throws CertificateException {
        SecuritySchemaHelper.getInstance().assertAction("Manage Security");
        Agent agent = agentParam.getValue();
        agent.assertRead();
        agent.getCryptoSettings().setJMSCert(null);
    }
    
    /**
     * Wraps the factory's yes/no answer in a JSON object under areAgentsAvailable.
     */
    @GET
    @Path("/doesUserHaveAccessToAnyAgent")
    @Produces("application/json")
    public Response doesUserHaveAccessToAnyAgent() throws Exception {
        AgentFactory agentFactory = getAgentFactory();
        JSONObject json = new JSONObject();
        json.put("areAgentsAvailable", agentFactory.doesUserHaveAccessToAnyAgent());
        Response.ResponseBuilder response = Response.ok().entity(json);
        return response.build();
    }

    /**
     * Requires the "Settings Tab" action. The status must exactly match an AgentStatus constant
     * name, case included. A missing parameter or an unknown name makes Enum.valueOf throw, rather
     * than returning a count of zero.
     */
    @GET
    @Path("/count")
    @Produces("text/plain")
    public String getAgentCount(@QueryParam("status") String status) {
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");
        return String.valueOf(getAgentFactory().getAgentCountForStatus(AgentStatus.valueOf(status)));
    }
    
    @POST
    @Path("/migrateConfiguration")
    @Produces("application/json")
    public Response migrationAgentConfiguration(String input) throws JSONException {
        // Thin public entry point; all the work happens in migrateConfiguration.
        return migrateConfiguration(input);
    }

    /**
     * Needs read access to the agent. An UnsupportedOperationException from the manager is
     * rethrown with its message appended. Any IOException is reported as a failure to delete
     * existing logs.
     */
    @POST
    @Path("{agent}/sendLogFilesRequest")
    @Produces("application/json")
    public Response requestLogFilesFromAgent(@PathParam("agent") AgentParam agentParam) {
        Agent agent = agentParam.getValue();
        agent.assertRead();

        Response.ResponseBuilder response;
        try {
            getAgentControlManager().sendAgentLogUploadRequest(agent);
            response = Response.ok();
        }
        catch (UnsupportedOperationException e) {
            throw new TranslatableException("Problem encountered while requesting logs from agent: " +
                    e.getLocalizedMessage(), e);
        }
        catch (IOException e) {
            throw new TranslatableException("Problem encountered deleting existing Agent logs.", e);
        }
        return response.build();
    }

    /**
     * The agent is resolved before the license string is checked, so a bad id fails before a
     * missing license type is reported. The input is upper-cased before valueOf, so "node" matches
     * NODE. An unknown name lists the configurable types from the license policy.
     */
    protected void setAgentLicenseType(AgentParam agentParam, String licenseTypeString) {
        Agent agent = agentParam.getValue();

        if (licenseTypeString == null) {
            throw new TranslatableException("licenseType parameter must be set.");
        }

        UCDAgentLicenseType licenseType;
        try {
            licenseType = UCDAgentLicenseType.valueOf(licenseTypeString.toUpperCase());
        }
        catch (IllegalArgumentException ex) {
            String allowedLicenseTypes = LicenseServiceLookup.getLicensePolicy().getConfigurableLicenseTypes().toString();
            throw new TranslatableException("Invalid license type specified. Allowed types: %s", allowedLicenseTypes);
        }

        agent.setLicenseType(licenseType);
    }
    
    /**
     * The body is a bare JSON array of ids, not an object. Every id is attempted, and the result
     * splits them into succeeded ids and failed entries holding agentId and message. A missing
     * licenseType makes every id fail with the same message instead of rejecting the request.
     */
    @POST
    @Path("setLicenseType")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject setAgentLicenseType(@QueryParam("licenseType") String licenseTypeString, String input)
    throws JSONException {
        JSONObject result = new JSONObject();
        JSONArray agentIdsArr = new JSONArray(input);
        JSONArray agentsSuccessfullyChanged = new JSONArray();
        JSONArray agentsNotChanged = new JSONArray();
        for (int i = 0; i < agentIdsArr.length(); i++) {
            String idString = agentIdsArr.getString(i);
            try {
                AgentParam agentParam = new AgentParam(idString);
                setAgentLicenseType(agentParam, licenseTypeString);
                agentsSuccessfullyChanged.put(idString);
            }
            catch (Exception ex) {
                // record the failure for this agent instead of failing the whole request
                JSONObject errorAgent = new JSONObject();
                errorAgent.put("agentId", idString);
                errorAgent.put("message", ex.getMessage());
                agentsNotChanged.put(errorAgent);
            }
        }


        result.put("succeeded", agentsSuccessfullyChanged);
        result.put("failed", agentsNotChanged);

        return result;
    }

    /**
     * Two nested try blocks set how failures are keyed: a lookup failure uses the submitted
     * string, and a later failure uses the agent's name. Checks run in order: the "Upgrade Agents"
     * action, an assigned template, then comm web mode support. Only then is the migration signal
     * sent.
     */
    private Response migrateConfiguration(String input) throws JSONException {
        JSONArray agentJSONArray = new JSONArray(input);
        Map<String, Exception> failures = new HashMap<>();
        Set<String> success = new HashSet<>();
        for (int i = 0; i < agentJSONArray.length(); i++) {
            String agentString = agentJSONArray.getString(i);
            try {
                Agent agent = new AgentParam(agentString).getValue();


                try {
                    agent.assertAction("Upgrade Agents");
                    AgentConfigurationTemplate act = agent.getConfigurationTemplate();
                    if (act == null) {
                        throw new TranslatableException("No configuration template set.");
                    }
                    if (!agent.isCommWebModeSupported()) {
                        throw new TranslatableException("Agent version does not support migration, please upgrade this agent.");
                    }

                    AgentControlManager.getInstance().sendConfigMigrationSignal(agent, act);
                    success.add(agent.getName());
                }
                catch (Exception e) {
                    // Failures are keyed by name in a HashMap and successes kept in a HashSet. Two
                    // agents with the same name therefore collapse into one entry, and output
                    // order follows hashing, not input order.
                    failures.put(agent.getName(), e);
                }
            }
            catch (Exception e) {
                failures.put(agentString, e);
            }
        }

        JSONObject result = new JSONObject();

        JSONArray successResult = new JSONArray();
        result.put("success", successResult);
        for (String name : success) {
            successResult.put(name);
        }

        JSONArray failureResult = new JSONArray();
        result.put("failure", failureResult);
        for (Map.Entry<String, Exception> ent : failures.entrySet()) {
            JSONObject failureObject = new JSONObject();

            failureObject.put("name", ent.getKey());
            Exception exp = ent.getValue();
          
            // Translatable exceptions report their translated text; any other exception reports
            // its plain message.
            if (exp instanceof I18nException) {
                failureObject.put("message", ((I18nException) exp).getTranslatedMessage());
            }
            else {
                failureObject.put("message", ent.getValue().getMessage());
            }
            
            failureResult.put(failureObject);
        }

        // Always answers 200 with the JSON serialized to a string, even when every agent failed.
        // Callers must inspect the failure array.
        return Response.ok(result.toString()).build();
    }

    /**
     * Resolves the template once from the path and assigns it to each agent listed under "agents".
     * Nothing catches per agent, so an unresolvable id stops the loop, and agents before it keep
     * the new template.
     */
    @POST
    @Path("/applyConfigurationTemplate/{configurationTemplateId}")
    public void applyConfigurationTemplate(@PathParam("configurationTemplateId")
            AgentConfigurationTemplateParam configTemplateParam, String input) throws JSONException {
        JSONObject inputJson = new JSONObject(input);
        JSONArray agentIds = inputJson.getJSONArray("agents");

        AgentConfigurationTemplate configurationTemplate = configTemplateParam.getValue();
        for (int i = 0; i < agentIds.length(); i++) {
            String agentId = agentIds.getString(i);
            AgentParam agentParam = new AgentParam(agentId);
            Agent agent = agentParam.getValue();
            agent.setConfigurationTemplate(configurationTemplate);
        }
    }

    /**
     * Each getter fetches the factory from FactoryLookup on every call; nothing is cached in the
     * resource.
     */
    private TagFactory getTagFactory() {
        return FactoryLookup.getTagFactory();
    }

    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }

    private AgentFactory getAgentFactory() {
        return FactoryLookup.getAgentFactory();
    }
    
    private TeamFactory getTeamFactory() {
        return FactoryLookup.getTeamFactory();
    }
}
