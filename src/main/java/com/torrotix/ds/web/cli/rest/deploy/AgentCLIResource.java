package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.web.rest.PropValueResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentAddServerPinTask;
import com.torrotix.ds.subsys.deploy.agent.AgentConfigurationTemplateFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentInstallJavaTask;
import com.torrotix.ds.subsys.deploy.agent.AgentJavaHomeListMember;
import com.torrotix.ds.subsys.deploy.agent.AgentMaintenanceTask;
import com.torrotix.ds.subsys.deploy.agent.AgentRemoveServerPinTask;
import com.torrotix.ds.subsys.deploy.agent.AgentSetJavaHomeTask;
import com.torrotix.ds.subsys.deploy.agent.AgentUninstallJavaTask;
import com.torrotix.ds.subsys.deploy.agent.management.AgentControlManager;
import com.torrotix.ds.subsys.deploy.license.UCDAgentLicenseType;
import com.torrotix.ds.subsys.deploy.license.rcl.tracking.AgentUsageFactory;
import com.torrotix.ds.subsys.deploy.license.rcl.tracking.AgentWaterMark;
import com.torrotix.ds.subsys.deploy.license.rcl.tracking.WaterMarkType;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.web.cli.CLIUtilities;
import com.torrotix.ds.web.param.agent.AgentConfigurationTemplateParam;
import com.torrotix.ds.web.param.agent.AgentMaintenanceTaskParam;
import com.torrotix.ds.web.param.agent.AgentParam;
import com.torrotix.ds.web.param.agent.JavaPackageParam;
import com.torrotix.ds.web.param.pubkeypins.HostNameParam;
import com.torrotix.ds.web.param.pubkeypins.SHA256HashParam;
import com.torrotix.ds.web.param.pubkeypins.ServerKeystoreAliasParam;
import com.torrotix.ds.web.rest.agent.AgentResource;
import com.torrotix.ds.web.rest.tag.TagResource;
import com.torrotix.ds.web.util.Validation;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Hidden;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;
import com.torrotix.security.rest.team.TeamParam;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/agentCLI")
@Summary("Resources for creating, editing, and deleting agents.")
public class AgentCLIResource {

    public static final JSONObject SET_AGENT_PROP_JSON_TEMPLATE;

    public static final JSONObject UPDATE_AGENT_JSON_TEMPLATE;

    public static final JSONArray BULK_INSTALL_AGENT_JAVA_JSON_TEMPLATE;

    public static final JSONArray BULK_SET_AGENT_JAVA_HOME_JSON_TEMPLATE;

    public static final JSONArray BULK_GET_AGENT_JAVA_HOMES_JSON_TEMPLATE;

    public static final JSONArray BULK_UNINSTALL_AGENT_JAVA_JSON_TEMPLATE;

    public static final JSONArray BULK_ADD_AGENT_SERVER_PIN_JSON_TEMPLATE;

    public static final JSONArray BULK_REMOVE_AGENT_SERVER_PIN_JSON_TEMPLATE;

    static {
        try {
            SET_AGENT_PROP_JSON_TEMPLATE = new JSONObject()
                .put("agent", "Name or ID of the agent")
                .put("name", "Name of the property")
                .put("value", "New value for the property (optional)")
                .put("label", "The label of the property (optional)")
                .put("description", "The description of the property (optional)")
                .put("isSecure", "Whether the property is secure; the default is the current "
                    + "state of the property, or false if the property is not yet specified "
                    + "(optional)");

            UPDATE_AGENT_JSON_TEMPLATE = new JSONObject()
                .put("name", "Name of the agent")
                .put("description", "The description of the agent")
                .put("impersonationUser", "Default user to use for impersonation")
                .put("impersonationGroup", "Default group to use for impersonation")
                .put("impersonationPassword", "Password to use for impersonation "
                    + "(only applicable for Windows)")
                .put("impersonationUseSudo", "Use sudo for impersonation "
                    + "(only applicable for *nix)")
                .put("impersonationForce", "Force impersonation. When set to true, do not allow "
                    + "steps or resource configuration to change impersonation settings")
                .put("configurationTemplate", "Name or id of the Agent Configuration "
                    + "Template to set for this agent")
                .put("licenseType", "License type to use for this agent");

            BULK_INSTALL_AGENT_JAVA_JSON_TEMPLATE = new JSONArray()
                .put(new JSONObject().put("agent", "Name or ID of an agent")
                    .put("package", "Name or ID of the Java package"));

            BULK_SET_AGENT_JAVA_HOME_JSON_TEMPLATE = new JSONArray()
                .put(new JSONObject().put("agent", "Name or ID of an agent")
                    .put("javahome", "Name of managed Java install or absolute path "
                        + "of a valid JAVA_HOME directory"));

            BULK_GET_AGENT_JAVA_HOMES_JSON_TEMPLATE = new JSONArray()
                .put(new JSONObject().put("agent", "Name or ID of an agent"));

            BULK_UNINSTALL_AGENT_JAVA_JSON_TEMPLATE = new JSONArray()
                .put(new JSONObject().put("agent", "Name or ID of an agent")
                        .put("package", "Name of a managed Java package"));

            BULK_ADD_AGENT_SERVER_PIN_JSON_TEMPLATE = new JSONArray()
                .put(new JSONObject()
                        .put("agent", "Name or ID of an agent")
                        .put("host", "The host name, as it is known by the agent, that will "
                            + "receive the public key pin")
                        .put("alias", "A keypair alias in the server keystore file that holds the "
                            + "target public key")
                        .put("allowUnknownHost", "If true, allow setting a pin for a host not "
                            + "currently known to the agent (optional)"));

            BULK_REMOVE_AGENT_SERVER_PIN_JSON_TEMPLATE = new JSONArray()
                .put(new JSONObject()
                        .put("agent", "Name or ID of an agent")
                        .put("host", "The host name, as it is known by the agent, from which the "
                            + "public key pin is removed")
                        .put("publicKeyFingerprint", "The ingerprint for the public key pin "
                            + "to remove"));
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public static AgentCLIResource getInstance() {
        return new AgentCLIResource();
    }

    private final AgentControlManager agentControlManager;

    private final ResponseFactory responseFactory;

    private final TagFactory tagFactory;

    private final AgentFactory agentFactory;

    private final AgentUsageFactory agentUsageFactory;

    private final SecuritySchemaHelper securitySchemaHelper;

    private final AgentConfigurationTemplateFactory agentConfigurationTemplateFactory;

    private final BulkRequestFactory bulkRequestFactory;

    private WebApplicationException createBadRequestException(String message, Throwable cause) {
        return responseFactory.createBadRequestException(message, cause);
    }

    private TagFactory getTagFactory() {
        return tagFactory;
    }

    private AgentFactory getAgentFactory() {
        return agentFactory;
    }

    private AgentUsageFactory getAgentUsageFactory() {
        return agentUsageFactory;
    }

    public AgentCLIResource() {
        this(AgentControlManager.getInstance(),
            ResponseFactory.INSTANCE,
            FactoryLookup.getTagFactory(),
            FactoryLookup.getAgentFactory(),
            FactoryLookup.getAgentUsageFactory(),
            SecuritySchemaHelper.getInstance(),
            FactoryLookup.getAgentConfigurationTemplateFactory(),
            new BulkRequestFactory());
    }

    public AgentCLIResource(AgentControlManager agentControlManager,
                            ResponseFactory responseFactory,
                            TagFactory tagFactory,
                            AgentFactory agentFactory,
                            AgentUsageFactory agentUsageFactory,
                            SecuritySchemaHelper securitySchemaHelper,
                            AgentConfigurationTemplateFactory agentConfigurationTemplateFactory,
                            BulkRequestFactory bulkRequestFactory) {
        // each dependency is null-checked right after it is assigned
        this.agentControlManager = agentControlManager;
        agentControlManager.getClass();
        this.responseFactory = responseFactory;
        responseFactory.getClass();
        this.tagFactory = tagFactory;
        tagFactory.getClass();
        this.agentFactory = agentFactory;
        agentFactory.getClass();
        this.agentUsageFactory = agentUsageFactory;
        agentUsageFactory.getClass();
        this.securitySchemaHelper = securitySchemaHelper;
        securitySchemaHelper.getClass();
        this.agentConfigurationTemplateFactory = agentConfigurationTemplateFactory;
        agentConfigurationTemplateFactory.getClass();
        this.bulkRequestFactory = bulkRequestFactory;
        bulkRequestFactory.getClass();
    }

    /**
     * Get all agents
     * @param active deprecated; if given as false, no agents are returned
     * @return the array of all agents
     * @throws Exception if an error occurs
     */
    @GET
    @Produces("application/json")
    @Summary("Get information about all agents")
    public JSONArray getAgents(@QueryParam("active") @Deprecated Boolean active)
    throws Exception {
        // Return an empty array if the "active" parameter is provided and is false.
        if (active != null && !active) {
            return new JSONArray();
        }

        List<Agent> allAgents = getAgentFactory().getAllAgents();
        return AgentResource.getInstance().toJSON(allAgents, JSONOutputType.BASIC);
    }

    /**
     * Deletes the given agent.
     * <p>
     * REST parameters: DELETE
     */
    @DELETE
    @Produces("application/json")
    @Summary("Delete an agent")
    @Description("Agents should be shut down before deletion.")
    public void deleteAgent(@QueryParam("agent") @Required @Description("Name or ID of the agent")
                                AgentParam agentParam) {
        Agent agent = agentParam.getValue();

        getAgentFactory().deleteAgent(agent);
    }

    /**
     * Get information about an agent
     * <p>
     * REST parameters: GET /agentCLI/info
     * @param agent the agent to get the information about
     * @return the json of the agent
     * @throws Exception if an error occurs
     */
    @GET
    @Path("/info")
    @Summary("Get information about an agent")
    @Description("This command returns a JSON representation of an agent.")
    @Produces("application/json")
    public JSONObject getAgent(@QueryParam("agent") @Required
        @Description("Name or ID of the agent") AgentParam agent)
    throws Exception {
        return AgentResource.getInstance().getAgent(agent);
    }

    /**
     * Restarts the given agent.
     * <p>
     * REST parameters: PUT
     */
    @PUT
    @Path("/restart")
    @Summary("Restart an agent")
    @Produces("application/json")
    public void restartAgent(@QueryParam("agent") @Required @Description("Name or ID of the agent")
                                 AgentParam agentParam)
    throws Exception {
        AgentResource.getInstance().restartAgent(agentParam);
    }

    /**
     * Renames the given agent. The provided agent should be existing agent whose
     * name is to be changed.
     * <p>
     * REST parameters: PUT
     */
    @PUT
    @Path("/rename")
    @Summary("Rename an agent")
    @Description("Rename an agent. Use this command if running the agent configuration "
        + "script in the agent bin directory is not convenient. Only the administrator "
        + "can run this method.")
    @Produces("application/json")
    public void forceRenameAgent(@QueryParam("agent") @Required @Description("Name or ID of the "
                                + "agent to rename") AgentParam agentParam,
                            @QueryParam("name") @Required @Description("The new name for the agent")
                                String newName)
    throws Exception {

        if (!UserLookup.isAdmin(UserLookup.getUser())) {
            throw new TranslatableException("Only the admin "
                                                + "user can invoke the forceRenameAgent method!");
        }

        Agent agent = agentParam.getValue();
        agent.setName(newName);
    }

    /**
     * Sends the shutdown signal the given agent.
     *
     * @param agentParam the agent to shut down
     * @throws Exception if an error occurs
     */
    @PUT
    @Path("/shutdown")
    @Summary("Shut down an agent")
    @Produces("application/json")
    public void shutdownAgent(@QueryParam("agent") @Required
        @Description("Name or ID of the agent") AgentParam agentParam)
    throws Exception {
        Agent agent = agentParam.getValue();
        agent.assertAction("Edit Basic Settings");
        agentControlManager.sendShutdownSignal(agent);
    }


    /**
     * Test the connection from an agent to the server
     *
     * @param agentParam the agent to test
     * @return a JSON object with the connectivity test results
     * @throws Exception if an error occurs
     */
    @PUT
    @Path("/test")
    @Summary("Test the connection from an agent to the server")
    @Produces("application/json")
    public JSONObject testAgent(@QueryParam("agent") @Required
        @Description("Name or ID of the agent") AgentParam agentParam)
    throws Exception {
        JSONObject result = new JSONObject();

        String connectivityResult = null;
        Agent agent = agentParam.getValue();
        agent.assertRead();
        agent.assertAction("Edit Basic Settings");
        connectivityResult = agentControlManager.runConnectivityTest(agent);

        if (connectivityResult == null) {
            throw new WebApplicationException(Response
                .status(Response.Status.INTERNAL_SERVER_ERROR)
                .entity("Could not run connectivity test")
                .build());
        }

        result.put("log", connectivityResult);
        return result;
    }

    /**
     * Sends the upgrade signal to the given agent.
     *
     * @param agentParam the agent to upgrade
     * @throws Exception
     */
    @PUT
    @Path("/upgrade")
    @Summary("Upgrade an agent")
    @Description("The agent will be upgraded to the agent version corresponding with the server version.")
    @Produces("application/json")
    public void upgradeAgent(@QueryParam("agent") @Required
        @Description("Name or ID of the agent") AgentParam agentParam) throws Exception {
        Agent agent = agentParam.getValue();
        agent.assertAction("Upgrade Agents");
        if (agent.getFeatures().contains(Agent.Feature.NO_UPGRADE)) {
            throw new TranslatableException("Agent does not support remote upgrade.");
        }
        agentControlManager.sendUpgradeSignal(agent);
    }

    /**
     * Sends the message to migrate the given agent to compact mode.
     *
     * @param agentParam the agent to migrate
     * @throws Exception
     */
    @Hidden("migration is automatic on currently supported platforms")
    @POST
    @Path("/migrateToCompact")
    @Summary("Migrate an agent to compact mode")
    @Description("The agent will be reconfigured as compact agent - "
            + "one that runs a single process. "
            + "Compact agents support changing Java home and managing "
            + "Java runtime package installations.")
    @Produces("application/json")
    public void migrateAgentToCompact(@QueryParam("agent") @Required
        @Description("Name or ID of the agent") AgentParam agentParam) throws Exception {
        Agent agent = agentParam.getValue();
        Set<Agent.Feature> features = agent.getFeatures();
        if (!features.contains(Agent.Feature.COMPACT_CAPABLE)) {
            throw createBadRequestException("agent does not support this operation", null);
        }
        if (features.contains(Agent.Feature.COMPACT)) {
            throw createBadRequestException("agent is already compact", null);
        }

        agent.assertAction("Upgrade Agents");

        agentControlManager.sendCompactMigrateSignal(agent);
    }

    /**
     * Add an agent to a team.
     */
    @PUT
    @Path("/teams")
    @Summary("Add an agent to a team")
    public void addAgentToTeam(@QueryParam("agent") @Required
    @Description("Name or ID of the agent") AgentParam agentParam,
            @QueryParam("team") @Required
            @Description("Name or ID of the team") TeamParam teamParam,
            @QueryParam("type") @Description("Name of the type to use. Leave blank if you "
                + "are using the type \"Standard Application\".") String typeName) {
        SecuritySchemaHelper.getInstance().addTeamMapping(agentParam.getValue(),
            teamParam.getValue(),
            typeName);
    }

    /**
     * Removes an agent from a team.
     */
    @DELETE
    @Path("/teams")
    @Summary("Remove an agent from a team")
    public void removeAgentFromTeam(@QueryParam("agent") @Required
        @Description("Name or ID of the agent") AgentParam agentParam,
            @QueryParam("team") @Required
            @Description("Name or ID of the team") TeamParam teamParam,
            @QueryParam("type") @Description("Name of the type to use. Leave blank if you "
                + "are using the type \"Standard Application\".") String typeName) {
        SecuritySchemaHelper.getInstance().removeTeamMapping(agentParam.getValue(),
            teamParam.getValue(),
            typeName);
    }

    /**
     * Retrieves the value of the given property of the given agent. If the property value does
     * not exist, an exception is thrown.
     * <p>
     * REST parameters: GET /agentCLI/getProperty
     * @param agentNameParam the agent to get the value from
     * @param name the name of the property whose value is to be returned
     * @return the string representing value of the property
     * @throws Exception if an error occurs
     */
    @GET
    @Path("/getProperty")
    @Summary("Get the value of a property on an agent")
    @Produces("text/plain")
    public String getAgentProperty(@QueryParam("agent") @Required @Description("Name or ID of "
        + "the agent") AgentParam agentNameParam, @QueryParam("name") @Required @Description("Name "
            + "of the property") String name) throws Exception {

        Agent agent = agentNameParam.getValue();

        String value = agent.getSafeProperty(name);

        if (value == null) {
            throw new WebApplicationException(Response
                .status(Response.Status.NOT_FOUND)
                .entity("Property '" + name + "' not found")
                .build());
        } else {
            return value;
        }
    }

    /**
     * Sets the value of the given property of the given agent.
     * <p>
     * REST parameters: PUT /agentCLI/setProperty
     * @param input  JSON naming the agent, the property and its new value
     * @return the json representation of the prop value
     * @throws Exception if an error occurs
     * @see #SET_AGENT_PROP_JSON_TEMPLATE
     */
    @PUT
    @Path("/setProperty")
    @Produces("application/json")
    @Summary("Set a property on a agent")
    @Template("SET_AGENT_PROP_JSON_TEMPLATE")
    public JSONObject setAgentProperty(String input) throws Exception {
        CLIUtilities.assertNonEmptyInput(input);
        JSONObject inputJson = new JSONObject(input);
        CLIUtilities.checkRequiredJsonProperties(inputJson, "agent", "name");

        String agentString = JSONUtilities.getStringFromJsonObject(inputJson, "agent");
        AgentParam agentParam = new AgentParam(agentString);
        Agent agent = agentParam.getValue();

        return PropValueResource.getInstance().toJSON(
            agent.setProperty(
                JSONUtilities.getStringFromJsonObject(inputJson, "name"),
                JSONUtilities.getStringFromJsonObject(inputJson, "value", ""),
                Boolean.valueOf(inputJson.optBoolean("isSecure", inputJson.optBoolean("secure", false))),
                JSONUtilities.getStringFromJsonObject(inputJson, "description"),
                JSONUtilities.getStringFromJsonObject(inputJson, "label")),
            JSONOutputType.BASIC);
    }

    /**
     * Deletes the property from a agent.
     * <p>
     * REST parameters: PUT /agentCLI/deleteProperty
     * @param agentNameParam
     * @param name
     * @throws Exception if an error occurs
     */
    @PUT
    @Path("/deleteProperty")
    @Summary("Remove a property from an agent")
    public void deleteAgentProperty(@QueryParam("agent") @Required @Description("Name or ID of the "
        + "agent") AgentParam agentNameParam, @QueryParam("name") @Required @Description("Name of "
            + "the property") String name)
    throws Exception {

        Agent agent = agentNameParam.getValue();
        if (agent.getUserDefinedProperty(name) == null) {
            throw Validation
                .createBadRequest("The agent has no property named " + name + ".");
        }

        agent.setProperty(name, null);
    }

    /**
     * Add a tag to an agent.
     * If the tag does not already exist, it will be created.
     *
     * @param agentParam The agent object
     * @param tagName The name of the tag to add to the agent
     * @param color The hex color of the tag
     * @param description The description for the tag, if it is being created
     */
    @PUT
    @Path("/tag")
    @Summary("Add a tag to an agent")
    public void addTagToAgent(@QueryParam("agent") @Required
        @Description("Name or ID of the agent") AgentParam agentParam,
        @QueryParam("tag") @Required
        @Description("Name of the tag") String tagName,
        @QueryParam("color") @Description("Hex representation of the color for the tag, "
            + "such as FF0000. This parameter is used only if the tag is "
            + "being created.") String color,
        @QueryParam("description") @Description("Description of the tag. This parameter is used "
            + "only if the tag is being created.") String description) {

        Agent agent = agentParam.getValue();
        Tag tag = getTagFactory().getTagForName(Agent.class, tagName);

        if (description == null) {
            description = "";
        }

        if (color == null || !color.matches("^[a-fA-F0-9]{6}$")) {
            color = "FFFFFF";
        }

        if (tag == null) {
            tag = getTagFactory().createTag(
                Agent.class,
                tagName,
                "#" + color,
                description);
        }

        agent.assertAction("Edit Basic Settings");

        agent.addTag(tag);

    }

    /**
     * Remove a tag from an agent.
     *
     * @param agentParam The agent object
     * @param tagName The name of the tag to remove
     */
    @DELETE
    @Path("/tag")
    @Summary("Delete a tag from an agent")
    public void removeTagFromAgent(@QueryParam("agent") @Required
        @Description("Name or ID of the agent") AgentParam agentParam,
        @QueryParam("tag") @Required
        @Description("Name of the tag") String tagName) {

        Agent agent = agentParam.getValue();

        Tag tag = getTagFactory().getTagForName(Agent.class, tagName);

        agent.removeTag(tag);

    }

    /**
     * List all of the tags on an agent.
     * @param agentParam The agent object
     * @return A JSONArray of all tags on the agent, the format being
     * <p>
     * [{
     *  "name":"MyTagName",
     *  "id":"MyTagId"
     * },
     * {
     *  "name":"MyOtherTagName",
     *  "id":"MyOtherTagId"
     * }]
     *
     * @throws Exception
     */
    @GET
    @Path("/tag")
    @Summary("List all tags on an agent")
    @Produces("application/json")
    public JSONArray getTagsOnAgent(
        @QueryParam("agent") @Required @Description("Name or ID of the agent")
        AgentParam agentParam) throws Exception {

        Agent agent = agentParam.getValue();

        return new TagResource().toJSON(agent.getTags(), JSONOutputType.BASIC);
    }

    /**
     * Returns high watermarks for agent usage. There are two possible watermarks:
     *  online (highest value for online agents)
     *  running (highest value for running deployment count)
     * JSONObject Sample:
     * <p>
     * {
     *      "onlineAgents" : 123,
     *      "agentsrunningDeployments": 2
     * }
     *
     *
     * @return
     * @throws JSONException
     */
    @GET
    @Path("/usage")
    @Summary("Return high watermarks for agent usage")
    @Produces("application/json")
    public Response getHighWatermarks() throws JSONException {
        securitySchemaHelper.assertAction("Settings Tab");
        AgentWaterMark online = getAgentUsageFactory()
            .getLatestHighWaterMarkForType(WaterMarkType.ONLINE);

        AgentWaterMark running = getAgentUsageFactory()
            .getLatestHighWaterMarkForType(WaterMarkType.RUNNING_DEPLOYMENTS);
        JSONObject watermarks = new JSONObject();
        if (online != null) {
            watermarks.put("onlineAgents", online.getHighwaterMark());
        }
        if (running != null) {
            watermarks.put("agentsrunningDeployments", running.getHighwaterMark());
        }
        Response.ResponseBuilder response = Response.ok().entity(watermarks);
        return response.build();
    }

    /**
     * Responsible for returning agents counts by status
     * <p>
     * REST parameters: GET /agentCLI/statuses
     * @return
     * @throws JSONException
     */
    @GET
    @Path("/statuses")
    @Summary("Returns a JSONObject with count of agents to status. Expected format:\n"
        + "{\n"
        + "    \"ONLINE\":4,\n"
        + "    \"UPGRADE_RECOMMENDED\":1\n"
        + "}\n\n"
        + "Requires Settings Tab permission")
    @Produces("application/json")
    public JSONObject getAgentStatuses() throws JSONException {
        securitySchemaHelper.assertAction("Settings Tab");

        JSONObject result = new JSONObject();
        Map<Agent.AgentStatus, Number> map = getAgentFactory().getAgentStatusToCount();

        for (Map.Entry<Agent.AgentStatus, Number> ent : map.entrySet()) {
            result.put(ent.getKey().toString(), ent.getValue());
        }

        return result;
    }

    /**
     * REST parameters: PUT /agentCLI
     * <pre>
     *  data: application/json
     * </pre>
     *
     * @param agentParam - Agent to be updated. PUT is idempotent
     * @param input
     * @throws Exception
     */
    @PUT
    @Summary("Update agent settings")
    @Consumes("application/json")
    @Produces("application/json")
    @Template("UPDATE_AGENT_JSON_TEMPLATE")
    public JSONObject updateAgent(
            @QueryParam("agent") @Required
            @Description("Name or ID of the agent")
            AgentParam agentParam,
            String input)
            throws Exception {
        Agent agent = agentParam.getValue();
        JSONObject obj = new JSONObject(input);
        setString(obj, "name", agent::setName);
        setString(obj, "description", agent::setDescription);
        setString(obj, "impersonationUser", agent::setImpersonationUser);
        setString(obj, "impersonationGroup", agent::setImpersonationGroup);
        setString(obj, "impersonationPassword", agent::setImpersonationPassword);
        setBool(obj, "impersonationUseSudo", agent::setImpersonationSudo);
        setBool(obj, "impersonationForce", agent::setImpersonationForce);
        setFromString(obj, "configurationTemplate",
                agent::setConfigurationTemplate,
                str -> new AgentConfigurationTemplateParam(
                        agentConfigurationTemplateFactory, str).getValue());
        setFromString(obj, "licenseType",
                agent::setLicenseType,
                UCDAgentLicenseType::valueOf,
                () -> UCDAgentLicenseType.NONE);
        return new AgentResource().toJSON(agent, JSONOutputType.BASIC);

    }

    /**
     * setAgentJavaHome REST API
     * <p>REST parameters: POST /agentCLI/setJavaHome</p>
     * @param agentParam - Name or ID of the agent
     * @param newJavaHome - Name of managed Java install or full path of JAVA_HOME
     * @return AgentSetJavaHomeTask
     */
    @POST
    @Path("setJavaHome")
    @Produces("application/json")
    @Summary("Set the configured JAVA_HOME of an agent")
    @Description("This command requests the agent set JAVA_HOME, but does not wait for or"
        + " report the result. The new JAVA_HOME will not take effect until the agent is"
        + " restarted. The returned maintenance task can be used to query the result.")
    public AgentSetJavaHomeTask setAgentJavaHome(
            @QueryParam("agent") @Required
            @Description("Name or ID of the agent")
            AgentParam agentParam,
            @QueryParam("javahome") @Required
            @Description("Name of managed Java install or absolute path "
                + "of a valid JAVA_HOME directory")
            String newJavaHome) {

        return bulkRequestFactory.executeOne(
                bulkRequestFactory.createAgentSetJavaHomeRequest(agentParam, newJavaHome));
    }

    /**
     * bulkSetAgentJavaHome REST API
     *
     * <p>Bulk REST parameters: POST /agentCLI/bulkSetAgentJavaHome</p>
     *
     * <p>Bulk JSON Template:</p>
     * <pre>
     * [
     *   {
     *     agent: 'my agent name',
     *     javahome: 'javaHomePackage'
     *   }
     * ]
     * </pre>
     *
     * @param requests
     * @return
     * @see #BULK_SET_AGENT_JAVA_HOME_JSON_TEMPLATE
     */
    @POST
    @Path("bulkSetAgentJavaHome")
    @Summary("Set the configured JAVA_HOME of agents in bulk")
    @Description("This command requests a set of agents set JAVA_HOME, but does not wait for or"
        + " report the results. Each new JAVA_HOME will not take effect until the respective"
        + " agent is restarted. The returned maintenance tasks can be used to query the results."
        + "Individual sub-requests may succeed or fail independently. A single request may contain"
        + " up to 250 sub-requests.")
    @Template("BULK_SET_AGENT_JAVA_HOME_JSON_TEMPLATE")
    @Produces("application/json")
    @Consumes("application/json")
    public List<AgentSetJavaHomeResponse> bulkSetAgentJavaHome(List<AgentSetJavaHomeRequest> requests) {
        return bulkRequestFactory.executeAll(requests);
    }


    /**
     * getAgentJavaHomes REST API
     * <p>REST parameters: GET /agentCLI/getAgentJavaHomes</p>
     * @param agentParam - Name or ID of the agent
     * @return List<AgentJavaHomeListMember>
     */
    @GET
    @Path("getAgentJavaHomes")
    @Summary("Get list of managed Java installations")
    @Description("This command returns a list of managed Java installations for an agent.")
    @Produces("application/json")
    public List<AgentJavaHomeListMember> getAgentJavaHomes(
            @QueryParam("agent") @Required
            @Description("Name or ID of the agent")
            AgentParam agentParam) {
        return bulkRequestFactory.executeOne(
                bulkRequestFactory.createAgentGetJavaHomesRequest(agentParam));
    }

    /**
     * bulkGetAgentJavaHomes REST API
     *
     * <p>Bulk REST parameters: POST /agentCLI/bulkGetAgentJavaHomes</p>
     *
     * <p>Bulk JSON Template:</p>
     * <pre>
     * [
     *   {
     *     agent: 'my agent name'
     *   }
     * ]
     * </pre>
     *
     * @param requests
     * @return List<AgentGetJavaHomesResponse>
     * @see #BULK_GET_AGENT_JAVA_HOMES_JSON_TEMPLATE
     */
    @POST
    @Path("bulkGetAgentJavaHomes")
    @Summary("Get list of managed Java installations in bulk")
    @Description("This command returns a list of managed Java installations for a set of agents."
        + " Individual sub-requests may succeed or fail independently. A single request may"
        + " contain up to 250 sub-requests.")
    @Template("BULK_GET_AGENT_JAVA_HOMES_JSON_TEMPLATE")
    @Produces("application/json")
    @Consumes("application/json")
    public List<AgentGetJavaHomesResponse>
    bulkGetAgentJavaHomes(List<AgentGetJavaHomesRequest> requests) {
        return bulkRequestFactory.executeAll(requests);
    }

    /**
     * uninstallAgentJava REST API
     * <p>REST parameters: POST /agentCLI/uninstallJava</p>
     * @param agentParam - Name or ID of the agent
     * @param packageName - Java package to uninstall
     * @return AgentUninstallJavaTask
     */
    @POST
    @Path("uninstallJava")
    @Produces("application/json")
    @Summary("Uninstall a managed Java installation")
    @Description("This command requests the agent uninstall Java, but does not wait for or"
        + " report the result. If an installation is the active JAVA_HOME or configured"
        + " as JAVA_HOME, that installation is not removed.")
    public AgentUninstallJavaTask uninstallAgentJava(
            @QueryParam("agent") @Required
            @Description("Name or ID of the agent")
            AgentParam agentParam,
            @QueryParam("package") @Required
            @Description("Name of a package to uninstall from the agent")
            String packageName) {
        return bulkRequestFactory.executeOne(
                bulkRequestFactory.createAgentUninstallJavaRequest(agentParam, packageName));
    }

    /**
     * bulkUninstallAgentJava REST API
     *
     * <p>Bulk REST parameters: POST /agentCLI/bulkUninstallAgentJava</p>
     *
     * <p>Bulk JSON Template:</p>
     * <pre>
     * [
     *   {
     *     agent: 'my agent name',
     *     package: 'myJavaPackage'
     *   }
     * ]
     * </pre>
     *
     * @param requests
     * @return List<AgentUninstallJavaResponse>
     * @see #BULK_UNINSTALL_AGENT_JAVA_JSON_TEMPLATE
     */
    @POST
    @Path("bulkUninstallAgentJava")
    @Summary("Uninstall a managed Java installations in bulk")
    @Description("This command requests a set of agents uninstall Java, but does not wait for or"
        + " report the result. If an installation is the active JAVA_HOME or configured"
        + " as JAVA_HOME, that installation is not removed. The returned maintenance tasks can be"
        + " used to query the result. Individual sub-requests may succeed or fail independently."
        + " A single request may contain up to 250 sub-requests.")
    @Template("BULK_UNINSTALL_AGENT_JAVA_JSON_TEMPLATE")
    @Produces("application/json")
    @Consumes("application/json")
    public List<AgentUninstallJavaResponse>
    bulkUninstallAgentJava(List<AgentUninstallJavaRequest> requests) {
        return bulkRequestFactory.executeAll(requests);
    }

    /**
     * installAgentJava REST API
     * <p>REST parameters: POST /agentCLI/installJava</p>
     * @param agentParam - Name or ID of the agent
     * @param pkgParam - Java package to install
     * @return AgentInstallJavaTask
     */
    @POST
    @Path("installJava")
    @Produces("application/json")
    @Summary("Install a Java package as a new managed Java installation")
    @Description("This command requests the agent install Java, but does not wait for or"
        + " report the result. The returned maintenance task can be used to query the result.")
    public AgentInstallJavaTask installAgentJava(
            @QueryParam("agent") @Required
            @Description("Name or ID of the agent")
            AgentParam agentParam,
            @QueryParam("package") @Required
            @Description("Name or ID of the Java package")
            JavaPackageParam pkgParam) {
        return bulkRequestFactory.executeOne(
                bulkRequestFactory.createAgentInstallJavaRequest(agentParam, pkgParam));
    }

    /**
     * bulkInstallAgentJava REST API
     *
     * <p>Bulk REST parameters: POST /agentCLI/bulkInstallAgentJava</p>
     *
     * <p>Bulk JSON Template:</p>
     * <pre>
     * [
     *   {
     *     agent: 'my agent name',
     *     package: 'myJavaPackage'
     *   }
     * ]
     * </pre>
     *
     * @param requests
     * @return List<AgentInstallJavaResponse>
     * @see #BULK_INSTALL_AGENT_JAVA_JSON_TEMPLATE
     */
    @POST
    @Path("bulkInstallAgentJava")
    @Summary("Install Java packages as a new managed Java installations in bulk")
    @Description("This command request a set of agents install Java, but does not wait for or "
        + "report the results. The returned maintenance tasks can be used to query the result. "
        + "Individual sub-requests may succeed or fail independently. A single request may contain "
        + "up to 250 sub-requests.")
    @Template("BULK_INSTALL_AGENT_JAVA_JSON_TEMPLATE")
    @Produces("application/json")
    @Consumes("application/json")
    public List<AgentInstallJavaResponse>
    bulkInstallAgentJava(List<AgentInstallJavaRequest> requests) {
        return bulkRequestFactory.executeAll(requests);
    }

    @GET
    @Path("maintenanceTask")
    @Produces("application/json")
    public AgentMaintenanceTask getAgentMaintenanceTask(
            @QueryParam("task") @Required @Description("ID of maintenance task")
            AgentMaintenanceTaskParam taskParam) {
        AgentMaintenanceTask task = taskParam.getValue();
        task.getAgent().assertRead(); // caller must be able to read the task's agent
        return task;
    }

    @GET
    @Path("maintenanceTasks")
    @Produces("application/json")
    public List<AgentMaintenanceTask> getAgentMaintenanceTasks(
            @QueryParam("agent") @Required @Description("Name or ID of the agent")
            AgentParam agentParam) {
        return getAgentFactory().getMaintenanceTasks(agentParam.getValue());
    }

    /**
     * addAgentServerPin REST API
     * <p>REST parameters: POST /agentCLI/addServerPin</p>
     *
     * @param agentParam - Name or ID of the agent
     * @param hostParam - Hostname known by the agent
     * @param aliasParam - Key pair alias on the server
     * @param allowUnknownHost - True to allow an agent to add a pin for a host not known by the agent
     * @return AgentAddServerPinTask
     */
    @POST
    @Path("addServerPin")
    @Produces("application/json")
    @Summary("Add public key pin for a server host to an agent")
    @Description("This command requests the agent add a public key pin for a server host, but does"
        + " not wait for or report the result. The returned maintenance task can be used to query"
        + " the result.")
    public AgentAddServerPinTask addAgentServerPin(
            @QueryParam("agent") @Required
            @Description("Name or ID of the agent")
            AgentParam agentParam,
            @QueryParam("host") @Required
            @Description("The host name, as it is known by the agent, that will receive the"
                    + " public key pin")
            HostNameParam hostParam,
            @QueryParam("alias") @Required
            @Description("A keypair alias in the server keystore file that holds the target public"
                    + " key")
            ServerKeystoreAliasParam aliasParam,
            @QueryParam("allowUnknownHost")
            @Description("If true, allow setting a pin for a host not currently known to the"
                    + " agent (optional)")
            Boolean allowUnknownHost) {

        return bulkRequestFactory.executeOne(
                bulkRequestFactory.createAgentAddServerPinRequest(
                        agentParam,
                        hostParam,
                        aliasParam,
                        allowUnknownHost));
    }

    /**
     * bulkAddAgentServerPin REST API
     *
     * <p>Bulk REST parameters: POST /agentCLI/bulkAddServerPin</p>
     *
     * <p>Bulk JSON Template:</p>
     * <pre>
     * [
     *   {
     *     agent: 'my agent name',
     *     host: 'myHost',
     *     alias: 'myTestAlias',
     *     allowUnknownHost: true
     *   }
     * ]
     * </pre>
     *
     * @param requests
     * @return List<AgentAddServerPinResponse>
     * @see #BULK_ADD_AGENT_SERVER_PIN_JSON_TEMPLATE
     */
    @POST
    @Path("bulkAddServerPin")
    @Summary("Add public key pins for server hosts to an agents in bulk")
    @Description("This command requests a set of agent add a public key pin for a server host, but"
        + " does not wait for or report the results. The returned maintenance tasks can be used to"
        + " query the result. "
        + "Individual sub-requests may succeed or fail independently. A single request may contain"
        + " up to 250 sub-requests.")
    @Template("BULK_ADD_AGENT_SERVER_PIN_JSON_TEMPLATE")
    @Produces("application/json")
    @Consumes("application/json")
    public List<AgentAddServerPinResponse>
    bulkAddAgentServerPin(List<AgentAddServerPinRequest> requests) {
        return bulkRequestFactory.executeAll(requests);
    }

    /**
     * removeAgentServerPin REST API
     * <p>REST parameters: POST /agentCLI/removeServerPin</p>
     * @param agentParam - Name or ID of the agent
     * @param host - Hostname from which a public key pin is removed
     * @param publicKeyFingerprintParam - Public key pin to remove
     * @return AgentRemoveServerPinTask
     */
    @POST
    @Path("removeServerPin")
    @Produces("application/json")
    @Summary("Remove public key pin for a server host from an agent")
    @Description("This command requests the agent remove a public key pin for a server host, but"
        + " does not wait for or report the result. The returned maintenance task can be used to"
        + " query the result.")
    public AgentRemoveServerPinTask removeAgentServerPin(
            @QueryParam("agent") @Required
            @Description("Name or ID of the agent")
            AgentParam agentParam,
            @QueryParam("host") @Required
            @Description("The host name, as it is known by the agent, from which the public key pin"
                    + " is removed")
            HostNameParam host,
            @QueryParam("publicKeyFingerprint") @Required
            @Description("The fingerprint for the public key pin to remove")
            SHA256HashParam publicKeyFingerprintParam) {

        return bulkRequestFactory.executeOne(
                bulkRequestFactory.createAgentRemoveServerPinRequest(
                        agentParam,
                        host,
                        publicKeyFingerprintParam));
    }

    /**
     * bulkRemoveAgentServerPin REST API
     *
     * <p>Bulk REST parameters: POST /agentCLI/bulkRemoveServerPin</p>
     *
     * <p>Bulk JSON Template:</p>
     * <pre>
     * [
     *   {
     *     agent: 'my agent name',
     *     host: 'myHost',
     *     publicKeyFingerprint: 'sha256:myPublicKey123'
     *   }
     * ]
     * </pre>
     *
     * @param requests
     * @return List<AgentRemoveServerPinResponse>
     * @see #BULK_REMOVE_AGENT_SERVER_PIN_JSON_TEMPLATE
     */
    @POST
    @Path("bulkRemoveServerPin")
    @Summary("Remove public key pins for server hosts from agents in bulk")
    @Description("This command requests a set of agent remove a public key pin for a server host,"
        + " but does not wait for or report the results. The returned maintenance tasks can be used"
        + " to query the result. Individual sub-requests may succeed or fail independently. A"
        + " single request may contain up to 250 sub-requests.")
    @Template("BULK_REMOVE_AGENT_SERVER_PIN_JSON_TEMPLATE")
    @Produces("application/json")
    @Consumes("application/json")
    public List<AgentRemoveServerPinResponse>
    bulkRemoveAgentServerPin(List<AgentRemoveServerPinRequest> requests) {
        return bulkRequestFactory.executeAll(requests);
    }


    /**
     * Set the "unavailable" property to true or false on a list of Agents
     *
     * @param agentParams Parameter that can be used to resolve from name to id
     * @param unavailable if set to true or false
     * @return {"failed": [...]}
     * @throws JSONException
     */
    @POST
    @Path("unavailable")
    @Produces("application/json")
    public JSONObject setAgentUnavailable(@QueryParam("agent") @Required
    @Description("Name or ID of the agent") List<AgentParam> agentParams, @QueryParam("unavailable")
    @Required @Description("The desired unavailable state.") Boolean unavailable)
    throws JSONException {

        JSONArray errors = new JSONArray();
        for (AgentParam agentParam : agentParams) {
            try {
                Agent agent = agentParam.getValue();

                agent.setUnavailable(unavailable);
            }
            catch (Exception ex) {
                JSONObject errorAgent = new JSONObject();
                errorAgent.put("agentId", agentParam.getOriginalParam());
                errorAgent.put("message", ex.getMessage());
                errors.put(errorAgent);
            }
        }

        JSONObject result = new JSONObject();
        result.put("failed", errors);

        return result;
    }

    private <T> void setFromString(final JSONObject obj,
            String attributeName,
            Consumer<T> setter,
            Function<String, T> mapper)
    throws Exception {
        setFromString(obj, attributeName, setter, mapper, () -> null);
    }

    private <T> void setFromString(final JSONObject obj,
            String attributeName,
            Consumer<T> setter,
            Function<String, T> mapper,
            Supplier<T> nullMapper)
    throws Exception {
        if (obj.has(attributeName)) {
            String stringValue = obj.getString(attributeName);
            if (StringUtils.isNotEmpty(stringValue)) {
                setter.accept(mapper.apply(stringValue));
            } else {
                // empty values are replaced by the fallback value
                setter.accept(nullMapper.get());
            }
        }
    }

    private void setString(final JSONObject obj, String attributeName, Consumer<String> setter)
    throws Exception {
        setFromString(obj, attributeName, setter, str -> str);
    }

    private void setBool(final JSONObject obj, String attributeName, Consumer<Boolean> setter)
    throws Exception {
        setFromString(obj, attributeName, setter, Boolean::valueOf, () -> false);
    }

}
