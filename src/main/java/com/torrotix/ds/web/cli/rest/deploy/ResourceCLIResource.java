/*
 * Exposes resource operations for the command-line client as JAX-RS endpoints under /resource:
 * reading, creating, updating, moving, copying and deleting resources, managing their own and role
 * properties, team mappings and tags, auto-discovery, and recycle-bin listing and restore. Nearly
 * every endpoint first resolves its target with ResourceAPIHelper.getResourceForParams, which
 * takes the resource reference plus an optional template, blueprint and application, and then acts
 * on the returned Resource or on one of its PropSheets. Endpoints that take a JSON body parse the
 * raw string themselves and rebuild that same parameter set with getResourceFromJSONObject.
 * Creation and update share one path: update stamps existingId into the body and passes it to
 * createResource, which swaps names for IDs before apiHelper.saveResource.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.i18n.I18nMessage;
import com.torrotix.air.inventory.DeployInventoryFactory;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.property.web.rest.PropValueResource;
import com.torrotix.commons.util.json.JettisonUtils;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UsernameAwareTableFilter;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentPool;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.web.cli.CLIUtilities;
import com.torrotix.ds.web.param.agent.AgentParam;
import com.torrotix.ds.web.param.agent.AgentPoolParam;
import com.torrotix.ds.web.param.deploy.ApplicationParam;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.resource.ResourceParam;
import com.torrotix.ds.web.param.resource.ResourceRoleParam;
import com.torrotix.ds.web.param.resource.ResourceTemplateParam;
import com.torrotix.ds.web.param.tag.TagParam;
import com.torrotix.ds.web.rest.config.VersionResource;
import com.torrotix.ds.web.rest.runtime.ResourceBinOutputType;
import com.torrotix.ds.web.rest.tag.TagResource;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.ds.web.util.Validation;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.rest.team.TeamParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Apart from the injected uriInfo field, an instance holds no per-call data. Endpoint methods keep
 * their work in locals and in the final collaborators set by the constructors, so one instance can
 * serve any endpoint.
 */
@Path("/resource")
@Summary("Resource for working with resources.")
public class ResourceCLIResource {

    // --------------------------------------------------------------------------
    // Static Variables
    // --------------------------------------------------------------------------

    public static final JSONObject RESOURCE_JSON_TEMPLATE;
    public static final JSONObject SET_RESOURCE_PROP_JSON_TEMPLATE;
    public static final JSONObject TEAMMAPPINGS_TEMPLATE;

    static {

        // JSONObject.put declares the checked JSONException. The builders therefore sit in a try
        // block, even though they only add string values and nested objects.
        try {

            // This object is built first because RESOURCE_JSON_TEMPLATE embeds it as the single
            // element of its teamMappings array. Assigning it later would put a null into that
            // array, or fail to compile because the final field would be read before it is
            // assigned.
            TEAMMAPPINGS_TEMPLATE = new JSONObject()
                .put("teamId", "ID of a team, "
                                + "either this field or teamLabel are needed to specify a team")
                .put("teamLabel", "Name of the team to map the environment to,"
                                    + " either this field or teamId are needed to specify a team")
                .put("resourceRoleId", "Id of Resource Type to apply to this team "
                                        + "mapping (optional, "
                                        + "can specify either this or resourceRoleLabel")
                .put("resourceRoleLabel", "Name of Resource Type to apply to this team "
                                        + "mapping (optional, "
                                        + "can specify either this or resourceRoleId");
            // These keys mirror what createResource reads. name, parent, agent, agentPool,
            // component, componentTag and role are resolved to IDs there, while the remaining keys
            // (impersonation settings, inheritTeam, teamMappings, roleProperties) stay in the body
            // untouched and reach apiHelper.saveResource as sent.
            RESOURCE_JSON_TEMPLATE =
                new JSONObject()
                    .put("name",
                            "Name for the new resource; "
                            + "leave blank to inherit the name from an agent, pool, or role")
                    .put("description", "Description")
                    .put("parent", "ID or path to parent resource; "
                            + "leave blank to create a root resource (Optional)")
                    .put("agent", "Name or ID of an agent to use for automation (Optional)")
                    .put("agentPool", "Name or ID of an agent pool to use for automation "
                        + "(Optional)")
                    .put("component", "Name or ID of a component to associate with the resource "
                            + "(Optional)")
                    .put("componentTag",
                            "Name or ID of a component tag to associate with the resource; "
                            + "any components with that tag can be deployed to this resource "
                            + "(Optional)")
                    .put("role", "Name or ID of a resource role to associate with the agent; "
                            + "if this resource is for a component, specify the component name "
                            + "instead (Optional)")
                    .put("roleProperties", new JSONObject()
                            .put("Property name", "Property value (Optional)"))
                    .put("impersonationUser", "User name for default impersonation (Optional)")
                    .put("impersonationGroup",
                            "Group for default impersonation (Optional)")
                    .put("impersonationPassword",
                            "Password for default impersonation. "
                            + "Agents running on Linux and Unix machines will ignore this "
                            + "value (Optional)")
                    .put("impersonationUseSudo",
                            "Specify true to use the sudo command for impersonation. "
                            + "Agents running on Windows machines will ignore this value "
                            + "(Optional)")
                    .put("impersonationForce",
                            "Specify true to prevent children or steps from specifying "
                            + "their own impersonation settings (Optional)")
                    .put("inheritTeam",
                            "Whether or not to set inherit teams for resource. "
                            + "teamMappings will be ingored if true. Defaults to true "
                            + "(Optional)")
                    .put("teamMappings", new JSONArray()
                        .put(TEAMMAPPINGS_TEMPLATE));

            // The resource, template, blueprint and application keys match what
            // getResourceFromJSONObject reads. The property keys (name, value, label, description,
            // isSecure) stay in the same object that is handed whole to
            // CLIUtilities.setPropValueFromJson.
            SET_RESOURCE_PROP_JSON_TEMPLATE =
                new JSONObject()
                    .put("resource", "ID of resource or Path to the resource, "
                        + "such as /ResourceGroup/Agents/Agent1")
                    .put("template", "Name or ID of the resource template (optional)")
                    .put("blueprint", "Name or ID of the blueprint (optional)")
                    .put("application", "Name or ID of the application "
                            + "(Required to look up blueprint by name)")
                    .put("name", "Name of the property")
                    .put("value", "New value for the property (optional)")
                    .put("label", "The label of the property (optional)")
                    .put("description", "The description of the property (optional)")
                    .put("isSecure", "Whether the property is secure; the default is "
                            + "the current state of the property, or false if the property "
                            + "is not yet specified (optional)");
        }
        catch (JSONException e) {

            // Rethrowing as an unchecked exception is what a static initializer allows. The JVM
            // then reports ExceptionInInitializerError, the class cannot be initialized, and none
            // of its endpoints become available.
            throw new RuntimeException(e);
        }
    }

    // --------------------------------------------------------------------------
    // Instance Variables
    // --------------------------------------------------------------------------

    private final VersionFactory versionFactory;
    /**
     * All collaborators are final and set once in the package-private constructor, which rejects
     * nulls. versionFactory, inventoryFactory and userLookup serve only the inventory listing in
     * getResourceJsonWithInventory.
     */
    private final DeployInventoryFactory inventoryFactory;
    /**
     * Only restoreFromRecycleBin uses this field. The other endpoints fetch a factory through
     * getResourceFactory or FactoryLookup on each call.
     */
    private final ResourceFactory resourceFactory;
    private final UserLookupWrapper userLookup;

    /**
     * Supplies ResourceParam objects to createResource, moveResource and
     * getResourceFromJSONObject. It is a field so that same-package code can pass in its own
     * ParamFactory through the package-private constructor.
     */
    private final ParamFactory paramFactory;
    private final ResourceAPIHelper apiHelper;
    /**
     * Used only by the recycle-bin endpoints, to change fetch profiles on the current transaction
     * and session before resources are loaded.
     */
    private final UDTxManagerReference txMan;

    // --------------------------------------------------------------------------
    // Constructors
    // --------------------------------------------------------------------------

    public static ResourceCLIResource getInstance() {

        // Returns a new, fully wired instance on every call rather than a shared one, with the
        // same defaults as the public constructor.
        return new ResourceCLIResource();
    }

    /**
     * Wraps the two ResourceParam constructors so that ResourceParam creation goes through one
     * object that a same-package caller can replace.
     */
    static class ParamFactory {

        /**
         * Takes a raw string from a request body, such as a resource ID or a path like
         * /ResourceGroup/Agents/Agent1. Callers obtain the Resource itself by calling getValue on
         * the result, as createResource does for the parent.
         */
        ResourceParam newResource(String id) {

            return new ResourceParam(id);
        }

        /**
         * Wraps an already resolved Resource so it can be passed where a ResourceParam is
         * expected; moveResource uses this to hand the resource to apiHelper.moveResource.
         */
        public ResourceParam newResource(Resource resource) {

            return new ResourceParam(resource);
        }
    }

    /**
     * Filled in by the JAX-RS runtime. Inside getResourcesInRecycleBin, the UriInfo parameter of
     * the same name shadows this field, so that method uses the parameter.
     */
    @Context
    UriInfo uriInfo;

    // --------------------------------------------------------------------------
    public ResourceCLIResource() {

        // Public no-arg constructor, used by the JAX-RS runtime and by getInstance. It takes the
        // process-wide factories from FactoryLookup, the shared ResourceAPIHelper and
        // UserLookupWrapper instances, and creates a fresh ParamFactory and UDTxManagerReference.
        this(FactoryLookup.getVersionFactory(),
             FactoryLookup.getDeployInventoryFactory(),
             FactoryLookup.getResourceFactory(),
             ResourceAPIHelper.getInstance(),
             UserLookupWrapper.INSTANCE,
             new ParamFactory(),
             new UDTxManagerReference());
    }

    /**
     * Package-private constructor that lets same-package code supply every collaborator. Each
     * argument is null-checked right after assignment, so a misconfigured instance fails here
     * rather than inside a later request.
     */
    ResourceCLIResource(VersionFactory versionFactory,
                        DeployInventoryFactory inventoryFactory,
                        ResourceFactory resourceFactory,
                        ResourceAPIHelper apiHelper,
                        UserLookupWrapper userLookup,
                        ParamFactory paramFactory,
                        UDTxManagerReference txMan) {

        this.versionFactory = versionFactory;
        // Calling getClass on a null reference throws NullPointerException. Each of these calls is
        // therefore an inline non-null check whose result is discarded.
        versionFactory.getClass();
        this.inventoryFactory = inventoryFactory;
        inventoryFactory.getClass();
        this.resourceFactory = resourceFactory;
        resourceFactory.getClass();
        this.apiHelper = apiHelper;
        apiHelper.getClass();
        this.userLookup = userLookup;
        userLookup.getClass();
        this.paramFactory = paramFactory;
        paramFactory.getClass();
        this.txMan = txMan;
        txMan.getClass();
    }

    // ---------------------------------------------------------------------------
    // Public Methods
    // ---------------------------------------------------------------------------

    @GET
    @Path("/info")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get information about a resource")
    @Description("This command returns a JSON representation of a resource, "
            + "including its security settings.")
    public JSONObject getResource(
            @QueryParam("resource")
            @Required @Description("ID or path to the resource, such as "
                + "/ResourceGroup/Agents/Agent1")
            ResourceParam resourceParam,
            @QueryParam("template")
            @Description("Name or ID of the resource template (Optional)")
            ResourceTemplateParam templateParam,
            @QueryParam("blueprintId")
            @Description("Name or ID of the blueprint (Optional)")
            ResourceTemplateParam blueprintParam,
            @QueryParam("application")
            @Description("Name or ID of the application "
                    + "(Required to look up blueprint by name)")
            ApplicationParam appParam) throws Exception {

        Resource resource = apiHelper.getResourceForParams(
                resourceParam, templateParam, blueprintParam, appParam);

        // JSONOutputType.ALL asks for the full representation, which this endpoint's description
        // says includes security settings. The list endpoints below render with BASIC instead.
        return apiHelper.toJSON(resource, JSONOutputType.ALL);
    }

    // ---------------------------------------------------------------------------
    @DELETE
    @Path("/deleteResource")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Delete a resource")
    public void deleteResource(
            @QueryParam("resource")
            @Required @Description("ID or path to the resource, such as "
                + "/ResourceGroup/Agents/Agent1")
            ResourceParam resourceParam,
            @QueryParam("template")
            @Description("Name or ID of the resource template (Optional)")
            ResourceTemplateParam templateParam,
            @QueryParam("blueprintId")
            @Description("Name or ID of the blueprint (Optional)")
            ResourceTemplateParam blueprintParam,
            @QueryParam("application")
            @Description("Name or ID of the application "
                    + "(Required to look up blueprint by name)")
            ApplicationParam appParam) {

        // Any failure to resolve the resource propagates from getResourceForParams before anything
        // is deleted. Because the method returns void, JAX-RS answers a successful call with an
        // empty response.
        Resource resource = apiHelper.getResourceForParams(
                resourceParam, templateParam, blueprintParam, appParam);

        // Delete resource
        getResourceFactory().deleteResource(resource, System.currentTimeMillis());
    }

    // ---------------------------------------------------------------------------
    @PUT
    @Path("/setProperty")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Set a property on a resource")
    @Template("SET_RESOURCE_PROP_JSON_TEMPLATE")
    public JSONObject setResourceProperty(String input) throws Exception {

        // Rejects an empty body before new JSONObject sees it, so a missing body does not surface
        // as a JSON parse error.
        CLIUtilities.assertNonEmptyInput(input);
        JSONObject inputJson = new JSONObject(input);
        // name and resource are mandatory. template, blueprint and application are optional and
        // become params only when they are non-empty, in getResourceFromJSONObject.
        CLIUtilities.checkRequiredJsonProperties(inputJson, "name", "resource");

        Resource resource = getResourceFromJSONObject(inputJson);

        // Set property
        PropSheet propSheet = resource.getPropSheet();
        // Writes onto the resource's own property sheet, not its role sheet. The whole input
        // object is passed in, and the second argument is given as null.
        PropValue propValueObject = CLIUtilities.setPropValueFromJson(propSheet, null, inputJson);
        // The written PropValue is returned in BASIC form, so the caller sees the stored result of
        // the update.
        return PropValueResource.getInstance().toJSON(propValueObject, JSONOutputType.BASIC);
    }

    // ---------------------------------------------------------------------------
    @GET
    @Path("/getProperties")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("List resource properties")
    public JSONArray getResourceProperties(
            @QueryParam("resource")
            @Required @Description("ID or path to the resource, such as "
                + "/ResourceGroup/Agents/Agent1")
            ResourceParam resourceParam,
            @QueryParam("template")
            @Description("Name or ID of the resource template (Optional)")
            ResourceTemplateParam templateParam,
            @QueryParam("blueprintId")
            @Description("Name or ID of the blueprint (Optional)")
            ResourceTemplateParam blueprintParam,
            @QueryParam("application")
            @Description("Name or ID of the application "
                    + "(Required to look up blueprint by name)")
            ApplicationParam appParam) throws Exception {

        Resource resource = apiHelper.getResourceForParams(
                resourceParam, templateParam, blueprintParam, appParam);

        // Get the properties
        PropSheet propSheet = resource.getPropSheet();
        // Lists only the values on the resource's own sheet. Role properties live on the separate
        // sheet from getPropertiesForRole and appear only through getResourceRoleProperties.
        List<PropValue> propValues = propSheet.getPropValueList();
        return PropValueResource.getInstance().toJSON(propValues);
    }

    // ---------------------------------------------------------------------------
    @GET
    @Path("/getProperty")
    @Summary("Get a resource property")
    @Produces(MediaType.TEXT_PLAIN)
    public String getResourceProperty(
            @QueryParam("resource")
            @Required @Description("ID or path to the resource, such as "
                + "/ResourceGroup/Agents/Agent1")
            ResourceParam resourceParam,
            @QueryParam("template")
            @Description("Name or ID of the resource template (Optional)")
            ResourceTemplateParam templateParam,
            @QueryParam("blueprintId")
            @Description("Name or ID of the blueprint (Optional)")
            ResourceTemplateParam blueprintParam,
            @QueryParam("application")
            @Description("Name or ID of the application "
                    + "(Required to look up blueprint by name)")
            ApplicationParam appParam,
            @QueryParam("name")
            @Required @Description("Name of the property")
            String propertyName) throws Exception {

        Resource resource = apiHelper.getResourceForParams(
                resourceParam, templateParam, blueprintParam, appParam);

        // Get the property
        PropValue propValue = resource.getPropSheet().getPropValueObject(propertyName);
        // An unknown property name answers 404 with a plain message naming the property. Unlike
        // the role-property lookup further down, this message is built by string concatenation
        // rather than through I18nMessage.
        if (propValue == null) {
            throw new WebApplicationException(Response
                    .status(Response.Status.NOT_FOUND)
                    .entity("Property, '" + propertyName + "', not found")
                    .build());
        }
        // The text/plain response carries whatever getSafeValue returns for the stored PropValue.
        return propValue.getSafeValue();
    }

    // ---------------------------------------------------------------------------
    @DELETE
    @Path("/deleteProperty")
    @Summary("Delete a resource property")
    public void deleteResourceProperty(
            @QueryParam("resource")
            @Required @Description("ID or path to the resource, such as "
                + "/ResourceGroup/Agents/Agent1")
            ResourceParam resourceParam,
            @QueryParam("template")
            @Description("Name or ID of the resource template (Optional)")
            ResourceTemplateParam templateParam,
            @QueryParam("blueprintId")
            @Description("Name or ID of the blueprint (Optional)")
            ResourceTemplateParam blueprintParam,
            @QueryParam("application")
            @Description("Name or ID of the application "
                    + "(Required to look up blueprint by name)")
            ApplicationParam appParam,
            @QueryParam("name")
            @Required @Description("Name of the property")
            String propertyName) throws Exception {

        // Get the resource
        Resource resource = apiHelper.getResourceForParams(
                resourceParam, templateParam, blueprintParam, appParam);

        // A missing property answers 400 Bad Request here, while getResourceProperty answers 404
        // for the same situation.
        if (resource.getPropSheet().getPropValue(propertyName) == null) {
            throw Validation
                    .createBadRequest("The resource has no custom property named "
                            + propertyName + ".");
        }
        // Removal is done by setting the named value to null on the resource's own sheet.
        resource.getPropSheet().setPropValue(propertyName, null);
    }

    // ---------------------------------------------------------------------------
    @PUT
    @Path("/setResourceRoleProperty")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Set a property on a resource")
    @Template("SET_RESOURCE_PROP_JSON_TEMPLATE")
    public JSONObject setResourceRoleProperty(String input) throws Exception {

        CLIUtilities.assertNonEmptyInput(input);
        JSONObject inputJson = new JSONObject(input);
        CLIUtilities.checkRequiredJsonProperties(inputJson, "name", "resource");

        Resource resource = getResourceFromJSONObject(inputJson);

        // Role properties can only be set when the resource has a role. Without one, the call
        // answers 400 before the property name is even examined.
        ResourceRole role = resource.getRole();
        if (role == null) {
            I18nMessage mess = new I18nMessage("Resoure does not have a role.");
            throw new WebApplicationException(mess.getMessage(), Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(mess.getTranslatedMessage())
                    .type(MediaType.TEXT_PLAIN_TYPE)
                    .build());
        }

        // The name is checked against the role's property definitions, not against the values
        // currently held. A defined but unset role property can therefore be set, while a name the
        // role does not define answers 404. Example: for a role defining port and host, name=port
        // is accepted even if no port value exists yet, and name=user is rejected.
        String name = JettisonUtils.INSTANCE.getString(inputJson, "name");
        if (!role.getPropSheetDef().containsName(name)) {
            I18nMessage mess = new I18nMessage("Role does not have a property named '%s'", name);
            throw new WebApplicationException(mess.getMessage(), Response
                    .status(Response.Status.NOT_FOUND)
                    .entity(mess.getTranslatedMessage())
                    .type(MediaType.TEXT_PLAIN_TYPE)
                    .build());
        }

        // Set property
        PropSheet propSheet = resource.getPropertiesForRole();
        // Writes to the role-specific sheet from getPropertiesForRole rather than to
        // resource.getPropSheet. The value therefore shows up in getResourceRoleProperties and not
        // in getProperties.
        PropValue propValueObject = CLIUtilities.setPropValueFromJson(propSheet, null, inputJson);
        return PropValueResource.getInstance().toJSON(propValueObject, JSONOutputType.BASIC);
    }

    // ---------------------------------------------------------------------------
    @GET
    @Path("/getResourceRoleProperties")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("List resource role properties")
    public JSONArray getResourceRoleProperties(
            @QueryParam("resource")
            @Required @Description("ID or path to the resource, such as "
                + "/ResourceGroup/Agents/Agent1")
            ResourceParam resourceParam,
            @QueryParam("template")
            @Description("Name or ID of the resource template (Optional)")
            ResourceTemplateParam templateParam,
            @QueryParam("blueprintId")
            @Description("Name or ID of the blueprint (Optional)")
            ResourceTemplateParam blueprintParam,
            @QueryParam("application")
            @Description("Name or ID of the application "
                    + "(Required to look up blueprint by name)")
            ApplicationParam appParam) throws Exception {

        Resource resource = apiHelper.getResourceForParams(
                resourceParam, templateParam, blueprintParam, appParam);

        // Get the role properties
        PropSheet propSheet = resource.getPropertiesForRole();
        // A resource with no role property sheet yields an empty array instead of an error, so
        // callers can list role properties on any resource.
        if (propSheet == null) {
            return new JSONArray();
        }
        List<PropValue> propValues = propSheet.getPropValueList();
        return PropValueResource.getInstance().toJSON(propValues);
    }

    // ---------------------------------------------------------------------------
    @GET
    @Path("/getResourceRoleProperty")
    @Summary("Get a resource role property")
    @Produces(MediaType.TEXT_PLAIN)
    public String getResourceRoleProperty(
            @QueryParam("resource")
            @Required @Description("ID or path to the resource, such as "
                + "/ResourceGroup/Agents/Agent1")
            ResourceParam resourceParam,
            @QueryParam("template")
            @Description("Name or ID of the resource template (Optional)")
            ResourceTemplateParam templateParam,
            @QueryParam("blueprintId")
            @Description("Name or ID of the blueprint (Optional)")
            ResourceTemplateParam blueprintParam,
            @QueryParam("application")
            @Description("Name or ID of the application "
                + "(Required to look up blueprint by name)")
            ApplicationParam appParam,
            @QueryParam("name")
            @Required @Description("Name of the property")
            String propertyName) throws Exception {

        Resource resource = apiHelper.getResourceForParams(
                resourceParam, templateParam, blueprintParam, appParam);

        // Get the property
        PropSheet roleProps = resource.getPropertiesForRole();
        // propValue stays null both when there is no role sheet and when the sheet lacks the name,
        // so both cases end in the same 404 below.
        PropValue propValue = null;
        if (roleProps != null) {
            propValue = roleProps.getPropValueObject(propertyName);
        }
        if (propValue == null) {
            I18nMessage mess = new I18nMessage("Property, '%s', not found", propertyName);
            throw new WebApplicationException(mess.getMessage(), Response
                    .status(Response.Status.NOT_FOUND)
                    .entity(mess.getTranslatedMessage())
                    .build());
        }
        return propValue.getSafeValue();
    }

    // ---------------------------------------------------------------------------
    @DELETE
    @Path("/deleteResourceRoleProperty")
    @Summary("Delete a resource role property")
    public void deleteResourceRoleProperty(
            @QueryParam("resource")
            @Required @Description("ID or path to the resource, such as "
                + "/ResourceGroup/Agents/Agent1")
            ResourceParam resourceParam,
            @QueryParam("template")
            @Description("Name or ID of the resource template (Optional)")
            ResourceTemplateParam templateParam,
            @QueryParam("blueprintId")
            @Description("Name or ID of the blueprint (Optional)")
            ResourceTemplateParam blueprintParam,
            @QueryParam("application")
            @Description("Name or ID of the application "
                + "(Required to look up blueprint by name)")
            ApplicationParam appParam,
            @QueryParam("name")
            @Required @Description("Name of the property")
            String propertyName) throws Exception {

        Resource resource = apiHelper.getResourceForParams(
                resourceParam, templateParam, blueprintParam, appParam);

        PropSheet ps = resource.getPropertiesForRole();
        // A missing role sheet and a missing name both land in the else branch with 400. The sheet
        // is fetched again inside the branch rather than reusing ps.
        if (ps != null && ps.containsPropValueName(propertyName)) {
            resource.getPropertiesForRole().setPropValue(propertyName, null);
        }
        else {
            I18nMessage mess = new I18nMessage("The resource has no role property named '%s'.",
                                                propertyName);
            throw new WebApplicationException(mess.getMessage(), Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(mess.getTranslatedMessage())
                    .type(MediaType.TEXT_PLAIN_TYPE)
                    .build());
        }
    }

    // ---------------------------------------------------------------------------
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("List resources")
    @Description("This command returns a JSONArray representation of all top-level "
            + "resources, or all children of a specified parent resource.")
    public JSONArray getResources(
            @Description("Specify the path to a parent resource to show children "
                + " of that resource, such as "
                + "/AllAgents/MyAgentGroup. Leave this field blank to show all top-level resources. "
                + "(Optional)")
            @QueryParam("parent")
            ResourceParam resourceParam,
            @QueryParam("template")
            @Description("Name or ID of the resource template (Optional)")
            ResourceTemplateParam templateParam,
            @QueryParam("blueprintId")
            @Description("Name or ID of the blueprint (Optional)")
            ResourceTemplateParam blueprintParam,
            @QueryParam("application")
            @Description("Name or ID of the application "
                + "(Required to look up blueprint by name)")
            ApplicationParam appParam,
            @QueryParam("includeInventory")
            Boolean includeInventory) throws Exception {

        // parent stays null when no parent query parameter is given, which selects the top-level
        // list. template, blueprint and application are consulted only when a parent is given.
        Resource parent = null;
        if (resourceParam != null) {
            parent = apiHelper.getResourceForParams(
                    resourceParam, templateParam, blueprintParam, appParam);
        }

        List<Resource> allResources;
        if (parent == null) {
            allResources = getResourceFactory().getTopLevelResources();
        }
        else {
            // Only direct children are returned; deeper descendants are not visited.
            allResources = parent.getChildren();
        }

        // includeInventory is a Boolean, so an absent query parameter arrives as null and is
        // treated as false.
        if (includeInventory != null && includeInventory) {
            return getResourceJsonWithInventory(allResources, JSONOutputType.BASIC);
        }
        else {
            // Without inventory, every listed resource is rendered in BASIC form whatever its
            // role, so the two branches can return different numbers of elements for the same
            // parent.
            return apiHelper.toJSON(allResources, JSONOutputType.BASIC);
        }
    }

    /**
     * Builds the inventory listing in two passes. First it renders each component-role resource to
     * JSON, keyed by its UUID. Then it fetches inventory entries for exactly those UUIDs in one
     * call and appends a version object for each entry to the owning resource's versions array.
     */
    private JSONArray getResourceJsonWithInventory(List<Resource> allResources,
                                                   JSONOutputFormatter<?>... jsonOutputTypes)
    throws Exception {

        Map<UUID, JSONObject> map = new HashMap<UUID, JSONObject>();
        for (Resource resource : allResources) {
            ResourceRole resRole = resource.getRole();
            // Resources without a role, or whose role's special type is not COMPONENT, are dropped
            // from the output entirely, not merely left without versions. Example: children web
            // (COMPONENT), db (COMPONENT) and one resource with another role type give a
            // two-element array.
            if (resRole == null) {
                continue;
            }

            ResourceRole.ResourceRoleSpecialType specType = resRole.getSpecialType();
            if (specType == null || specType != ResourceRole.ResourceRoleSpecialType.COMPONENT) {
                continue;
            }

            JSONObject obj = apiHelper.toJSON(resource, jsonOutputTypes);
            // Keying by UUID lets inventory entries, which carry only the resource UUID, be joined
            // back with a single map lookup.
            map.put(resource.getId(), obj);
        }

        // A single query covers all collected IDs. When no component resources were found, the
        // list passed in is empty and the loop below adds nothing.
        List<ResourceInventoryEntry> inventoryList =
            inventoryFactory.getResourceEntriesForResources(new ArrayList<UUID>(map.keySet()));
        // Version lookups and rendering run under the system user rather than the caller. The
        // caller's user is captured first and restored in finally, so it is put back even if a
        // lookup or a JSON call throws.
        SecurityUser user = userLookup.getUser();
        userLookup.setUser(userLookup.getSystemUser());
        try {
            for (ResourceInventoryEntry ent : inventoryList) {
                JSONObject resObj = map.get(ent.getResourceUuid());
                // The versions array is created on first use. A component resource with no
                // inventory entries therefore has no versions key at all rather than an empty
                // array.
                JSONArray versions = resObj.optJSONArray("versions");
                if (versions == null) {
                    versions = new JSONArray();
                    resObj.put("versions", versions);
                }

                Version version = versionFactory.getVersionForId(ent.getVersionUuid());
                JSONObject versionObj = VersionResource.getInstance().toJSON(version,
                        JSONOutputType.BASIC);
                // Adds deployment details from the inventory entry on top of the BASIC version
                // JSON: deployed holds the entry's creation date, alongside requestId, componentId
                // and status.
                versionObj.put("deployed", ent.getDateCreated());
                versionObj.put("requestId", ent.getRequestId());
                versionObj.put("componentId", ent.getComponentId());
                versionObj.put("status", ent.getStatus());
                versions.put(versionObj);
            }
        }
        finally {
            userLookup.setUser(user);
        }

        // HashMap values have no defined order, so the output order does not follow allResources
        // and may differ between calls.
        return new JSONArray(map.values());
    }

    // ---------------------------------------------------------------------------
    @GET
    @Path("/withVersion")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("List resources that have a specified component version")
    @Description("This command returns a JSONArray representation of all resources "
            + "that have the specified component version installed.")
    public JSONArray getResourcesWithComponentVersion(
            @QueryParam("component")
            @Required @Description("Name or ID of the component")
            ComponentParam compParam,
            @QueryParam("version")
            @Required @Description("Version name")
            String versionName) throws Exception {

        // The component is resolved from its param, and the version is then looked up by name
        // within that component.
        Component comp = compParam.getValue();
        Version version = comp.getVersion(versionName);

        // Every resource the factory reports as having this version is returned in BASIC form.
        List<Resource> resources = getResourceFactory().getAllResourcesWithComponentVersion(version);
        return apiHelper.toJSON(resources, JSONOutputType.BASIC);
    }

    // ---------------------------------------------------------------------------
    @PUT
    @Path("/create")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Create a resource")
    @Template("RESOURCE_JSON_TEMPLATE")
    public JSONObject createResource(String input) throws Exception {
        // Unlike the property endpoints, there is no empty-input check here, so a blank body fails
        // in the JSONObject constructor with a JSONException.
        JSONObject submittedJson = new JSONObject(input);

        // optString returns an empty string for absent keys, which is why every later check uses
        // StringUtils.isEmpty. name is read once here, so IDs and names written into the JSON
        // below never change this local.
        String name = submittedJson.optString("name");

        String parentResourceParam = submittedJson.optString("parent");
        String agentParam = submittedJson.optString("agent");
        String agentPoolParam = submittedJson.optString("agentPool");
        String componentParam = submittedJson.optString("component");
        String resourceRoleParam = submittedJson.optString("role");
        String componentTagParam = submittedJson.optString("componentTag");

        Resource parent = null;
        if (!StringUtils.isEmpty(parentResourceParam)) {

            // The parent reference is resolved to a Resource, and its ID is added as parentId; the
            // original parent string stays in the body as well.
            parent = paramFactory.newResource(parentResourceParam).getValue();
            submittedJson.put("parentId", parent.getId());
        }

        // If agent or agent pool or component or component tag or role is available,
        // fill in ids for the save and name if necessary
        if (!StringUtils.isEmpty(agentParam)) {
            Agent agent = new AgentParam(agentParam).getValue();
            submittedJson.put("agentId", agent.getId());
            // The name fallbacks can overwrite each other, in the order agent, pool, then role or
            // component, because each one tests the original empty local and not the JSON.
            // Example: agent=A1, agentPool=P1, role=Web with no name ends with name Web.
            if (StringUtils.isEmpty(name)) {

                submittedJson.put("name", agent.getName());
            }
        }
        if (!StringUtils.isEmpty(agentPoolParam)) {
            AgentPool agentPool = new AgentPoolParam(agentPoolParam).getValue();
            submittedJson.put("agentPoolId", agentPool.getId());
            if (StringUtils.isEmpty(name)) {

                submittedJson.put("name", agentPool.getName());
            }
        }
        // role takes precedence over component. When both are given, component is never resolved,
        // and roleId comes from role alone.
        if (!StringUtils.isEmpty(resourceRoleParam)) {
            ResourceRole resourceRole = new ResourceRoleParam(resourceRoleParam).getValue();
            submittedJson.put("roleId", resourceRole.getId());
            if (StringUtils.isEmpty(name)) {

                submittedJson.put("name", resourceRole.getName());
            }
        }
        else if (!StringUtils.isEmpty(componentParam)) {

            // For a component, the resource is bound to the component's own resource role, so
            // roleId is that role's ID and the fallback name is the role's name, not the
            // component's.
            Component component = new ComponentParam(componentParam).getValue();
            ResourceRole resourceRole = component.getResourceRole();
            submittedJson.put("roleId", resourceRole.getId());
            if (StringUtils.isEmpty(name)) {

                submittedJson.put("name", resourceRole.getName());
            }
        }
        if (!StringUtils.isEmpty(componentTagParam)) {
            // The tag lookup is scoped to Component tags, so a Resource tag with the same name is
            // not matched.
            Tag componentTag = new TagParam(componentTagParam, Component.class).getValue();
            submittedJson.put("componentTagId", componentTag.getId());
        }

        // save the resource
        return apiHelper.saveResource(submittedJson.toString());
    }

    // ---------------------------------------------------------------------------
    @PUT
    @Path("/update")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Update a resource")
    @Description("To update a resource with this command, you must specify all of "
            + "the existing data for the resource.")
    @Template("RESOURCE_JSON_TEMPLATE")
    public JSONObject updateResource(
            @QueryParam("resource")
            @Required @Description("ID or path to the resource, such as "
                + "/ResourceGroup/Agents/Agent1")
            ResourceParam resourceParam,
            @QueryParam("template")
            @Description("Name or ID of the resource template (Optional)")
            ResourceTemplateParam templateParam,
            @QueryParam("blueprintId")
            @Description("Name or ID of the blueprint (Optional)")
            ResourceTemplateParam blueprintParam,
            @QueryParam("application")
            @Description("Name or ID of the application "
                + "(Required to look up blueprint by name)")
            ApplicationParam appParam,
            String input) throws Exception {

        // The body is parsed and existingId is set after the target is resolved. Any existingId
        // sent in the body is therefore overwritten with the resolved resource's ID before the
        // body goes through createResource's name-to-ID resolution and save.
        JSONObject submittedJson = new JSONObject(input);

        Resource resource = apiHelper.getResourceForParams(
                resourceParam, templateParam, blueprintParam, appParam);
        submittedJson.put("existingId", resource.getId());

        return this.createResource(submittedJson.toString());
    }

    // ---------------------------------------------------------------------------
    @PUT
    @Path("/move")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Update a resource's parent")
    @Description("To update a resource's parent with this command, you must specify, at a minimum, "
            + "the resource path or id, and optionally provide info for the resource template, "
            + "blueprint, and application.")
    @Template("RESOURCE_JSON_TEMPLATE")
    public Response moveResource(
            @QueryParam("resource")
            @Required @Description("ID or path to the resource, such as "
                + "/ResourceGroup/Agents/Agent1")
            ResourceParam resourceParam,
            @QueryParam("parent") @Required @Description("The path or id of the new parent")
            ResourceParam parentParam,
            @QueryParam("template")
            @Description("Name or ID of the resource template (Optional)")  ResourceTemplateParam templateParam,
            @QueryParam("blueprintId")
            @Description("Name or ID of the blueprint (Optional)") ResourceTemplateParam blueprintParam,
            @QueryParam("application")
            @Description("Name or ID of the application "
                    + "(Required to look up blueprint by name)")  ApplicationParam appParam
    ) {

        Resource resource = apiHelper.getResourceForParams(
                resourceParam, templateParam, blueprintParam, appParam);

        // The resolved Resource is wrapped again as a ResourceParam because apiHelper.moveResource
        // takes params for both the resource and the new parent. Its Response is returned
        // unchanged.
        return apiHelper.moveResource(
            this.paramFactory.newResource(resource),
            parentParam
        );
    }

    // ---------------------------------------------------------------------------
    @PUT
    @Path("/copy")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Copy a resource into a new parent")
    @Description("To update a resource's parent with this command, you must specify, at a minimum, "
            + "the resource path or id, and optionally provide info for the resource template, "
            + "blueprint, and application.")
    @Template("RESOURCE_JSON_TEMPLATE")
    public void copyResource(
            @QueryParam("resource")
            @Required @Description("ID or path to the resource, such as "
                + "/ResourceGroup/Agents/Agent1")
            ResourceParam resourceParam,
            @QueryParam("parent") @Required @Description("The path or id of the new parent")
            ResourceParam parentParam,
            @QueryParam("template")
            @Description("Name or ID of the resource template (Optional)")  ResourceTemplateParam templateParam,
            @QueryParam("blueprintId")
            @Description("Name or ID of the blueprint (Optional)") ResourceTemplateParam blueprintParam,
            @QueryParam("application")
            @Description("Name or ID of the application "
                    + "(Required to look up blueprint by name)")  ApplicationParam appParam
    ) {

        Resource resource = apiHelper.getResourceForParams(
                resourceParam, templateParam, blueprintParam, appParam);

        // copyResources takes a list, so the single resource is wrapped with singletonList. The
        // template is resolved only when one was given; otherwise null is passed. The source comes
        // from getResourceForParams, while the new parent is resolved directly from parentParam.
        FactoryLookup.getResourceFactory()
            .copyResources(Collections.singletonList(resource),
                           parentParam.getValue(),
                           templateParam == null ? null : templateParam.getValue());
    }

    // ---------------------------------------------------------------------------
    @PUT
    @Path("/teams")
    @Summary("Add a resource to a team")
    public void addResourceToTeam(
            @QueryParam("resource")
            @Required @Description("ID or path to the resource, such as "
                + "/ResourceGroup/Agents/Agent1")
            ResourceParam resourceParam,
            @QueryParam("template")
            @Description("Name or ID of the resource template (Optional)")
            ResourceTemplateParam templateParam,
            @QueryParam("blueprintId")
            @Description("Name or ID of the blueprint (Optional)")
            ResourceTemplateParam blueprintParam,
            @QueryParam("application")
            @Description("Name or ID of the application "
                + "(Required to look up blueprint by name)")
            ApplicationParam appParam,
            @QueryParam("team")
            @Required @Description("Name or ID of the team")
            TeamParam teamParam,
            @QueryParam("type")
            @Description("Name of the type to use. Leave blank if you are using the type "
                + "\"Standard Resource\".")
            String typeName) {

        Resource resource = apiHelper.getResourceForParams(
                resourceParam, templateParam, blueprintParam, appParam);

        // inheritTeam is cleared before the mapping is added; the create template notes that
        // teamMappings are ignored while inheritTeam is true.
        if (resource.isInheritTeam()) {
            resource.setInheritTeam(false);
        }
        SecuritySchemaHelper.getInstance().addTeamMapping(resource, teamParam.getValue(), typeName);
        // applyInheritance is called last, after the inheritTeam change and the new mapping are
        // both in place on the resource.
        resource.applyInheritance();
    }

    // ---------------------------------------------------------------------------
    @DELETE
    @Path("/teams")
    @Summary("Remove a resource from a team")
    public void removeResourceFromTeam(
            @QueryParam("resource")
            @Required @Description("ID or path to the resource, such as "
                + "/ResourceGroup/Agents/Agent1")
            ResourceParam resourceParam,
            @QueryParam("template")
            @Description("Name or ID of the resource template (Optional)")
            ResourceTemplateParam templateParam,
            @QueryParam("blueprintId")
            @Description("Name or ID of the blueprint (Optional)")
            ResourceTemplateParam blueprintParam,
            @QueryParam("application")
            @Description("Name or ID of the application "
                + "(Required to look up blueprint by name)")
            ApplicationParam appParam,
            @QueryParam("team")
            @Required @Description("Name or ID of the team")
            TeamParam teamParam,
            @QueryParam("type")
            @Description("Name of the type to use. Leave blank if you are "
                + "using the type \"Standard Resource\".")
            String typeName) {

        Resource resource = apiHelper.getResourceForParams(
                resourceParam, templateParam, blueprintParam, appParam);

        // Unlike addResourceToTeam, this leaves inheritTeam unchanged and does not call
        // applyInheritance.
        SecuritySchemaHelper.getInstance().removeTeamMapping(resource, teamParam.getValue(), typeName);
    }

    // ---------------------------------------------------------------------------
    @PUT
    @Path("/tag")
    @Summary("Add a tag to a resource")
    public void addTagToResource(
            @QueryParam("resource")
            @Required @Description("ID or path to the resource, such as "
                + "/ResourceGroup/Agents/Agent1")
            ResourceParam resourceParam,
            @QueryParam("template")
            @Description("Name or ID of the resource template (Optional)")
            ResourceTemplateParam templateParam,
            @QueryParam("blueprintId")
            @Description("Name or ID of the blueprint (Optional)")
            ResourceTemplateParam blueprintParam,
            @QueryParam("application")
            @Description("Name or ID of the application "
                + "(Required to look up blueprint by name)")
            ApplicationParam appParam,
            @QueryParam("tag")
            @Required @Description("Name of the tag")
            String tagName,
            @QueryParam("color")
            @Description("Hex representation of the color for the tag, such as FF0000. "
                + "This parameter is used only if the tag is being created.")
            String color,
            @QueryParam("description")
            @Description("Description of the tag. "
                + "This parameter is used only if the tag is being created.")
            String description) {

        Resource resource = apiHelper.getResourceForParams(
                resourceParam, templateParam, blueprintParam, appParam);

        // An existing tag keeps its stored color and description. The color and description
        // handling below matters only when the tag is created here.
        Tag tag = getTagFactory().getTagForName(Resource.class, tagName);
        if (description == null) {
            description = "";
        }
        // Anything other than exactly six hex digits falls back to FFFFFF. Example: FF0000
        // is kept, while #FF0000 (seven characters) or an absent color becomes FFFFFF. Either way
        // the stored color is given a leading #.
        if (color == null || !color.matches("^[a-fA-F0-9]{6}$")) {
            color = "FFFFFF";
        }
        if (tag == null) {
            tag = getTagFactory().createTag(Resource.class, tagName, "#" + color, description);
        }
        // The resource is linked to the tag whether the tag was found or created just above.
        resource.addTag(tag);
    }

    // ---------------------------------------------------------------------------
    @DELETE
    @Path("/tag")
    @Summary("Remove a tag from a resource")
    public void removeTagFromResource(
            @QueryParam("resource")
            @Required @Description("ID or path to the resource, such as "
                + "/ResourceGroup/Agents/Agent1")
            ResourceParam resourceParam,
            @QueryParam("template")
            @Description("Name or ID of the resource template (Optional)")
            ResourceTemplateParam templateParam,
            @QueryParam("blueprintId")
            @Description("Name or ID of the blueprint (Optional)")
            ResourceTemplateParam blueprintParam,
            @QueryParam("application")
            @Description("Name or ID of the application "
                + "(Required to look up blueprint by name)")
            ApplicationParam appParam,
            @QueryParam("tag")
            @Required @Description("Name of the tag")
            String tagName) {

        Resource resource = apiHelper.getResourceForParams(
                resourceParam, templateParam, blueprintParam, appParam);

        // The tag is looked up by name among Resource tags only, and no tag is created here; only
        // this resource's link to it is removed.
        Tag tag = getTagFactory().getTagForName(Resource.class, tagName);
        resource.removeTag(tag);
    }

    // ---------------------------------------------------------------------------
    @PUT
    @Path("/autodiscover")
    public void autoDiscoverResource(
            @QueryParam("resource")
            @Required @Description("ID or path to the resource, such as "
                + "/ResourceGroup/Agents/Agent1")
            ResourceParam resourceParam) {

        // Only the resource reference is taken. Unlike the other endpoints there is no template,
        // blueprint or application narrowing, and resolution happens inside
        // apiHelper.autoDiscoverResource.
        apiHelper.autoDiscoverResource(resourceParam);
    }

    // ---------------------------------------------------------------------------
    @GET
    @Path("/tag")
    @Summary("List the tags on a resource")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getTagsOnResource(
            @QueryParam("resource")
            @Required @Description("ID or path to the resource, such as "
                + "/ResourceGroup/Agents/Agent1")
            ResourceParam resourceParam,
            @QueryParam("template")
            @Description("Name or ID of the resource template (Optional)")
            ResourceTemplateParam templateParam,
            @QueryParam("blueprintId")
            @Description("Name or ID of the blueprint (Optional)")
            ResourceTemplateParam blueprintParam,
            @QueryParam("application")
            @Description("Name or ID of the application "
                + "(Required to look up blueprint by name)")
            ApplicationParam appParam) throws Exception {

        Resource resource = apiHelper.getResourceForParams(
                resourceParam, templateParam, blueprintParam, appParam);

        // Tags are rendered in BASIC form through a new TagResource on each call.
        return new TagResource().toJSON(resource.getTags(), JSONOutputType.BASIC);
    }

    // ---------------------------------------------------------------------------
    @POST
    @Path("restore")
    @Summary("Restore from recycle bin.")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject restoreFromRecycleBin(
            @Required @Description("Id of the resource to be restored. This parameter "
                + "can be repeated to restore multiple resources at once.")
            @QueryParam("resource")
            List<UUID> resourceIds) {

        // Back-compat fetch profiles are switched off on the transaction before any resource is
        // loaded in the loop.
        txMan.disableBackCompatFetchProfiles();
        JSONObject result = new JSONObject();

        // IDs are restored one at a time, in request order; each ID is loaded with
        // getResourceForId and then handed to restoreResource.
        for (UUID resId : resourceIds) {

            Resource res = resourceFactory.getResourceForId(resId);
            resourceFactory.restoreResource(res);
        }

        // result is never filled, so a call that completes always returns an empty JSON object.
        return result;
    }

    // ---------------------------------------------------------------------------
    @GET
    @Path("recycleBin")
    @Summary("List resources in the recycle bin.")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getResourcesInRecycleBin(
            @Description("Maximum number of resource to return. Default 10.")
            @QueryParam("rowsPerPage")
            Integer rowsPerPage,
            @Description("1-Indexed page number. Default 1.")
            @QueryParam("pageNumber")
            Integer pageNumber,
            @Context HttpServletRequest request,
            @Context UriInfo uriInfo) throws Exception {

        txMan.disableBackCompatFetchProfiles();
        // The bin-metadata fetch profile is enabled on the current session before filter.getResult
        // runs its query.
        txMan.getSession().enableFetchProfile("resource-bin-metadata-list");

        DeployTableFilter<Resource> filter =
            new UsernameAwareTableFilter<Resource>(uriInfo, request, Resource.class, true);
        // Unless the caller already filters on binMetadata.dateBinned, only resources whose bin
        // date is not 0 are listed. A caller-supplied filter on that field takes the place of this
        // default.
        if (filter.getFilter("binMetadata.dateBinned") == null) {

            filter.addFilter("binMetadata.dateBinned", QueryFilter.FilterType.NOT_EQUALS, Long.valueOf(0L));
        }

        // Without rowsPerPage, the page size is forced to 10.
        if (rowsPerPage == null) {

            filter.setRowsPerPage(10);
        }

        // ResourceBinOutputType decides the JSON shape of each row in the paged response.
        return apiHelper.toResponse(filter.getResult(), ResourceBinOutputType.INSTANCE);
    }

    // Helper methods for edit property
    // ---------------------------------------------------------------------------
    private Resource getResourceFromJSONObject(JSONObject inputJson) {
        // Whether a missing key yields null or an empty string here, the isEmpty checks below
        // treat both as absent. A blank template, blueprint or application therefore becomes a
        // null param, the same as an omitted query parameter on the GET endpoints.
        String resourceString = JSONUtilities.getStringFromJsonObject(inputJson, "resource");
        String templateString = JSONUtilities.getStringFromJsonObject(inputJson, "template");
        String blueprintString = JSONUtilities.getStringFromJsonObject(inputJson, "blueprint");
        String applicationString = JSONUtilities.getStringFromJsonObject(inputJson, "application");

        // The resource string is always wrapped; both callers have already required the key with
        // checkRequiredJsonProperties.
        ResourceParam resourceParam = paramFactory.newResource(resourceString);
        ResourceTemplateParam templateParam = null;
        ResourceTemplateParam blueprintParam = null;
        ApplicationParam appParam = null;
        if (!StringUtils.isEmpty(templateString)) {

            templateParam = new ResourceTemplateParam(templateString);
        }
        if (!StringUtils.isEmpty(blueprintString)) {

            blueprintParam = new ResourceTemplateParam(blueprintString);
        }
        if (!StringUtils.isEmpty(applicationString)) {

            // The application is what allows a blueprint to be looked up by name, per the template
            // text; it is passed along even when no blueprint is given.
            appParam = new ApplicationParam(applicationString);
        }

        // Get the resource
        return apiHelper.getResourceForParams(
                resourceParam, templateParam, blueprintParam, appParam);
    }

    // ---------------------------------------------------------------------------
    private TagFactory getTagFactory() {

        // The tag factory is fetched from FactoryLookup on each call rather than held as a field.
        return FactoryLookup.getTagFactory();
    }

    // ---------------------------------------------------------------------------
    private ResourceFactory getResourceFactory() {

        // This looks up the factory on each call instead of using the resourceFactory field.
        // Endpoints that call it therefore use FactoryLookup's current factory even when a
        // different one was passed to the constructor.
        return FactoryLookup.getResourceFactory();
    }
}
