/*
 * Exposes JAX-RS endpoints under /environment that let command-line and REST clients read, create,
 * update, provision and delete application environments, and manage their base resources,
 * properties, team mappings, inventory, compliancy and gates. Almost every handler follows the
 * same path: attach the optional application parameter to the environment parameter, resolve the
 * environment, check a permission where needed, then pass the work to a factory, an updater or
 * another REST resource class and render the result as JSON. The static JSON templates describe
 * the expected request bodies, and one of them also serves as the whitelist of keys an update may
 * carry. Collaborators arrive through the constructor. The only shared mutable state is the
 * transaction reference: the resource-tree handler changes and restores its flush mode, and the
 * inventory-cleanup handler commits through it.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.inventory.CompliancyReport;
import com.torrotix.air.inventory.DeployInventoryFactory;
import com.torrotix.air.inventory.DesiredInventoryUpdater;
import com.torrotix.air.inventory.ResourceInventoryUpdater;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.air.property.web.rest.PropValueResource;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentGate;
import com.torrotix.ds.subsys.deploy.inventory.EnvironmentCompliancyReport;
import com.torrotix.ds.subsys.deploy.repo.vfs.VersionArtifactService;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.web.cli.CLIUtilities;
import com.torrotix.ds.web.cli.JSONResolver;
import com.torrotix.ds.web.param.deploy.ApplicationParam;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.deploy.EnvironmentParam;
import com.torrotix.ds.web.param.deploy.EnvironmentTemplateParam;
import com.torrotix.ds.web.param.deploy.VersionParam;
import com.torrotix.ds.web.param.resource.ResourceParam;
import com.torrotix.ds.web.rest.config.EnvironmentResource;
import com.torrotix.ds.web.rest.config.SnapshotResource;
import com.torrotix.ds.web.rest.config.VersionResource;
import com.torrotix.ds.web.rest.inventory.DesiredInventoryResource;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;
import com.torrotix.ds.zos.ZOSComponentVersionsUtils;
import com.torrotix.persistence.hibernate.TxManagerReference;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.rest.team.TeamParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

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
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.FlushMode;

/**
 * REST API for Environment-related operations.
 */
@Path("/environment")
@Summary("Resources for creating, editing, and provisioning environments.")
public class EnvironmentCLIResource {
    /**
     * Sample body for create and update, keyed by the accepted field names with human-readable
     * hints as values. updateEnvironment also uses its key set as the whitelist of fields it
     * forwards, so adding or removing a key here changes what updates accept.
     */
    public static final JSONObject ENVIRONMENT_JSON_TEMPLATE;
    public static final JSONObject ENVIRONMENT_FROMTEMPLATE_JSON_TEMPLATE;
    public static final JSONObject PROVISION_JSON_TEMPLATE;
    public static final JSONObject SET_COMPONENT_ENVIRONMENT_PROP_JSON_TEMPLATE;
    public static final JSONObject SET_ENVIRONMENT_PROP_JSON_TEMPLATE;
    /**
     * Describes one element of a teamMappings array; the environment templates below embed it
     * rather than repeating the fields.
     */
    public static final JSONObject TEAMMAPPINGS_TEMPLATE;
    public static final JSONObject TEMPLATED_ENVIRONMENT_PROPERTIES_TEMPLATE;
    /**
     * Sample gate shape: an outer OR holding AND lists of status UUIDs, where a status can be
     * negated by wrapping it in a single-element NOT.
     */
    public static final JSONObject ENVIRONMENT_GATE_TEMPLATE;

    static {
        // The @Template annotations on the handlers refer to these fields by name as strings, so a
        // renamed field must also be renamed in its annotation.
        try {
            // Must be assigned before ENVIRONMENT_JSON_TEMPLATE and
            // ENVIRONMENT_FROMTEMPLATE_JSON_TEMPLATE, which embed it; Java's definite-assignment
            // rules reject any earlier read of a static final field.
            TEAMMAPPINGS_TEMPLATE = new JSONObject()
                    .put("teamId", "ID of a team, either this field or teamLabel are needed to specify a team")
                    .put("teamLabel", 
                            "Name of the team to map the environment to, either this field or teamId are needed to specify a team")
                    .put("resourceRoleId", 
                            "Id of Resource Type to apply to this team mapping (optional, can specify either this or resourceRoleLabel")
                    .put("resourceRoleLabel", 
                            "Name of Resource Type to apply to this team mapping (optional, can specify either this or resourceRoleId");
            
            // Assigned early for the same reason as TEAMMAPPINGS_TEMPLATE: the from-template
            // sample embeds it inside its templateProperties array.
            TEMPLATED_ENVIRONMENT_PROPERTIES_TEMPLATE = new JSONObject()
                    .put("name", "The name of the property defined on the template. Required properties must be included here")
                    .put("value", "Value of the property to set on the new environment");
            
            ENVIRONMENT_JSON_TEMPLATE = new JSONObject()
                    .put("name", "Environment name")
                    .put("description", "Description (optional)")
                    .put("applicationId", "Application ID associated with the Environment template.")
                    .put("color", "HTML color code for the environment (optional)")
                    .put("requireApprovals", "Whether approvals will be required (optional)")
                    .put("externalApprovalAgent", "Name or id of agent to run external approval processes on (optional).")
                    .put("externalApprovalAgentPool", "Name or id of agent pool to run external approval processes on (optional).")
                    .put("externalApprovalProcess", "Name or id of external approval process(optional).")
                    .put("noSelfApprovals", 
                            "When this option is selected, users that submit deployment requests cannot approve their own requests (optional)")
                    .put("exemptProcessesArray", "An array of process Ids. These processes will be exempt from approvals for this environment (optional).")
                    .put("lockSnapshots", "Whether snapshots will be locked when deployed to this environment (optional)")
                    .put("inheritSystemCleanup", "Inherit the system cleanup settings. If set to true, this overrides the other cleanup attributes. (optional, boolean)")
                    .put("snapshotDaysToKeep",
                            "Number of days to keep snapshots deployed to this environment (optional)")
                    .put("cleanupDaysToKeep", 
                            "Number of days to keep versions deployed to this environment (optional)")
                    .put("cleanupCountToKeep", 
                            "Number of most recently deployed versions to keep (optional)")
                    .put("useSystemDefaultDays", 
                            "Whether or not to use the system default number of days to keep application process history for this environment (optional)")
                    .put("historyCleanupDaysToKeep", 
                            "Number of days to keep application process history for this environment (optional)")
                    .put("requireSnapshot", 
                            "If enabled, all deployments must use a snapshot instead of loose versions (optional)")
                    .put("teamMappings", new JSONArray().put(TEAMMAPPINGS_TEMPLATE));
            ENVIRONMENT_FROMTEMPLATE_JSON_TEMPLATE = new JSONObject()
                    .put("name", "Environment name")
                    .put("description", "Description (optional)")
                    .put("templateId", "ID of the template to use, either this field or templateName are required.")
                    .put("templateName", "Name of a template to use, either this field or templateId are required.")
                    .put("templateProperties", new JSONArray().put(TEMPLATED_ENVIRONMENT_PROPERTIES_TEMPLATE))
                    .put("applicationId", "Application ID associated with the Environment template.")
                    .put("teamMappings", new JSONArray().put(TEAMMAPPINGS_TEMPLATE));
            // nodeProperties maps a resource node path to an object of property names and values,
            // so one request can set properties on several nodes.
            PROVISION_JSON_TEMPLATE = new JSONObject()
                    .put("name", "Environment name")
                    .put("description", "Description (optional)")
                    .put("application", "Application name or ID (required if you are specifying the blueprint by name")
                    .put("blueprint", "Blueprint name or ID")
                    .put("baseResource", "Path to the resource node to create this environment in")
                    .put("nodeProperties", new JSONObject().put("Path to the resource node, such as /path/to/resource/node", 
                            new JSONObject().put("Name of node property", "Value or node property")));
            SET_COMPONENT_ENVIRONMENT_PROP_JSON_TEMPLATE = new JSONObject()
                    .put("name", "Name of the property to set")
                    .put("value", "Value of the property to set (optional)")
                    .put("component", "Name or ID of the component")
                    .put("environment", "Name or ID of the environment")
                    .put("application", "Name or ID of the application; this value is required if you specify the environment name instead of ID");
            SET_ENVIRONMENT_PROP_JSON_TEMPLATE = new JSONObject()
                    .put("name", "Name of the property to set")
                    .put("value", "Value of the property to set (optional)")
                    .put("label", "The label of the property (optional)")
                    .put("description", "The description of the property (optional)")
                    .put("environment", "Name or ID of the environment")
                    .put("isSecure", "Whether the property is secure; the default is the current state of the property, or false if the property is not yet specified (optional)")
                    .put("application", "Name or ID of the application; this value is required if you specify the environment name instead of ID");
            // Built from nested Map.of and List.of and converted through the JSONObject(Map)
            // constructor, which avoids a long chain of puts for the nested operator structure.
            ENVIRONMENT_GATE_TEMPLATE = new JSONObject(Map.of("OR", List.of(Map.of("AND", List.of("<uuid>","<uuid>","...",
                                                                          Map.of("NOT", List.of("<uuid>")),
                                                                          Map.of("NOT", List.of("<uuid>")),"..."))))); 
        }
        catch(JSONException e) {
            // Any JSONException becomes unchecked. Thrown from a static initializer it surfaces as
            // ExceptionInInitializerError, so the class cannot be loaded at all.
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the parameter objects this class creates itself from strings found inside JSON
     * bodies, not from query parameters; the protected constructor accepts a replacement factory.
     */
    static class ParamFactory {
        ApplicationParam newApplication(String param) {
            return new ApplicationParam(param);
        }

        EnvironmentParam newEnvironment(ApplicationParam app, String param) {
            return new EnvironmentParam(app, param);
        }
        
        EnvironmentTemplateParam newEnvironmentTemplate(String param) {
            return new EnvironmentTemplateParam(param);
        }
        
        ResourceParam newResource(String param) {
            return new ResourceParam(param);
        }
    }

    @Context
    UriInfo uriInfo;

    /**
     * Turns an environment into the report run by loadEnvironmentCompliancy; the public
     * constructor supplies EnvironmentCompliancyReport::new.
     */
    private final Function<Environment, CompliancyReport> compliancyReportFactory;
    private final ComponentFactory componentFactory;
    private final EnvironmentFactory environmentFactory;
    private final VersionFactory versionFactory;
    private final DeployInventoryFactory inventoryFactory;
    private final EnvironmentResource environmentResource;
    private final ParamFactory paramFactory;
    /**
     * Gives access to the current Hibernate session and transaction. getEnvironmentResourceTree
     * temporarily changes the session flush mode, and removeInventoryForUnmappedComponents commits
     * through it.
     */
    private final TxManagerReference txRef;
    /**
     * Runs work as the system user, either through doAsSystemUser for the compliancy report or
     * through impersonateSystem for component lookups.
     */
    private final UserLookupWrapper userLookup;

    /**
     * Used by the JAX-RS runtime; wires every collaborator from the global lookups and singletons.
     */
    public EnvironmentCLIResource() {
        this(new ParamFactory(), FactoryLookup.getComponentFactory(), FactoryLookup.getEnvironmentFactory(),
                FactoryLookup.getVersionFactory(), EnvironmentResource.getInstance(),
                FactoryLookup.getDeployInventoryFactory(), UDTxManagerLookup.get(), EnvironmentCompliancyReport::new,
                UserLookupWrapper.INSTANCE);
    }

    /**
     * Each dependency is checked with requireNonNull, so a missing collaborator fails with
     * NullPointerException when the object is built rather than on the first request.
     */
    protected EnvironmentCLIResource(ParamFactory paramFactory, ComponentFactory componentFactory,
            EnvironmentFactory environmentFactory, VersionFactory versionFactory,
            EnvironmentResource environmentResource, DeployInventoryFactory inventoryFactory, TxManagerReference txRef,
            Function<Environment, CompliancyReport> compliancyReportFactory, UserLookupWrapper userLookupWrapper) {
        this.paramFactory = Objects.requireNonNull(paramFactory);
        this.componentFactory = Objects.requireNonNull(componentFactory);
        this.environmentFactory = Objects.requireNonNull(environmentFactory);
        this.versionFactory = Objects.requireNonNull(versionFactory);
        this.environmentResource = Objects.requireNonNull(environmentResource);
        this.inventoryFactory = Objects.requireNonNull(inventoryFactory);
        this.txRef = Objects.requireNonNull(txRef);
        this.compliancyReportFactory = Objects.requireNonNull(compliancyReportFactory);
        this.userLookup = Objects.requireNonNull(userLookupWrapper);
    }

    /**
     * Get the JSON representation of an environment
     */
    @GET
    @Path("/info")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get information about an environment")
    @Description("This command returns a JSON representation of an environment.")
    public JSONObject getEnvironment(
            @Required @Description("Name or ID of the environment") @QueryParam("environment") EnvironmentParam environmentParam,
            @Description("Name of the application; this value is required if you specify the environment name instead of ID") @QueryParam("application") ApplicationParam applicationParam)
            throws Exception {
        // The application must be attached before getValue, because an environment given by name
        // is looked up within that application; without one, per the parameter description, the
        // environment has to be given by ID.
        environmentParam.setApplicationParam(applicationParam);
        Environment environment = environmentParam.getValue();
        // Renders both BASIC and EXTENDED output, so the CLI sees the extended fields as well as
        // the basic ones.
        return EnvironmentResource.getInstance().toJSON(environment, JSONOutputType.BASIC, JSONOutputType.EXTENDED);
    }

    /**
     * Get all base resources for an environment
     */
    @GET
    @Path("/getBaseResources")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get all base resources for an environment")
    @Description("This command returns a listing of all resources added as base resources to an environment.")
    public JSONArray getEnvironmentBaseResources(
            @Required @Description("Name or ID of the environment") @QueryParam("environment") EnvironmentParam environmentParam,
            @Description("Name of the application; this value is required if you specify the environment name instead of ID") @QueryParam("application") ApplicationParam applicationParam)
            throws Exception {
        environmentParam.setApplicationParam(applicationParam);
        Environment environment = environmentParam.getValue();
        // Returns every base resource directly, without the hasRead filter used by the tree
        // endpoint.
        return ResourceAPIHelper.getInstance().toJSON(environment.getBaseResources());
    }

    /**
     * Convenience overload with no application, so per the endpoint description the environment
     * parameter must hold an ID rather than a name.
     */
    public JSONArray getEnvironmentResourceTree(Boolean includeSecurity, EnvironmentParam environment)
            throws Exception {
        return getEnvironmentResourceTree(includeSecurity, environment, null);
    }

    /**
     * Get the readable base resources for an environment and their children as a resource tree.
     * 
     * @return the JSON data for the resource tree
     */
    @GET
    @Path("/getEnvironmentResourceTree")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get resource tree for an environment")
    public JSONArray getEnvironmentResourceTree(
            @QueryParam("includeSecurity") @Description("Include security json. Not including security json can be much faster. Defaults to true.") Boolean includeSecurity,
            @Required @Description("Name or ID of the environment") @QueryParam("environment") EnvironmentParam environmentParam,
            @Description("Name or ID of the application. This is required when using environment name.") @QueryParam("application") ApplicationParam applicationParam)
            throws Exception {
        environmentParam.setApplicationParam(applicationParam);
        // The current flush mode is saved so the finally block can restore it after the read-only
        // traversal below.
        FlushMode mode = txRef.getSession().getHibernateFlushMode();
        
        try {
            // With COMMIT, Hibernate does not flush pending changes before every query issued
            // while the tree is built; it flushes only at commit.
            txRef.getSession().setHibernateFlushMode(FlushMode.COMMIT);
            Environment environment = environmentParam.getValue();
            List<Resource> resourceList = environment.getBaseResources();
            List<Resource> finResList = new ArrayList<Resource>();
            // Base resources the caller cannot read are skipped silently rather than failing the
            // request; an empty list yields whatever formResourceTree builds for no roots.
            for (Resource resource : resourceList) {
                if (resource.hasRead()) {
                    finResList.add(resource);
                }
            }
            ResourceAPIHelper helper = new ResourceAPIHelper();
            // A missing parameter counts as true; only an explicit false turns security JSON off.
            if (Boolean.FALSE.equals(includeSecurity)){
                helper.setIncludeSecurityJson(false);
            }
        
            return helper.formResourceTree(finResList, false);
        }
        finally {
            // Runs on success and on any exception, so the session never keeps COMMIT mode after
            // this request.
            txRef.getSession().setHibernateFlushMode(mode);
        }
    }

    /**
     * Add a resource to the environment
     */
    @PUT
    @Path("/addBaseResource")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Add a base resource to an environment")
    public void addEnvironmentBaseResource(
            @Required @Description("Name or ID of the environment") @QueryParam("environment") EnvironmentParam environmentParam,
            @Description("Name of the application; this value is required if you specify the environment name instead of ID") @QueryParam("application") ApplicationParam applicationParam,
            @Required @Description("Path or ID of the resource to add") @QueryParam("resource") ResourceParam resourceParam) {
        environmentParam.setApplicationParam(applicationParam);
        Environment environment = environmentParam.getValue();
        Resource resource = resourceParam.getValue();
        // Returns nothing; JAX-RS answers a void resource method with 204 No Content.
        environment.addBaseResource(resource);
    }

    /**
     * Remove the resource from an environment
     */
    @PUT
    @Path("/removeBaseResource")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Remove a base resource from an environment")
    public void removeEnvironmentBaseResource(
            @Required @Description("Name or ID of the environment") @QueryParam("environment") EnvironmentParam environmentParam,
            @Description("Name of the application; this value is required if you specify the environment name instead of ID") @QueryParam("application") ApplicationParam applicationParam,
            @Required @Description("Path or ID of the resource to remove") @QueryParam("resource") ResourceParam resourceParam) {
        environmentParam.setApplicationParam(applicationParam);
        Environment environment = environmentParam.getValue();
        Resource resource = resourceParam.getValue();
        // Mirrors addEnvironmentBaseResource: both parameters are resolved first, so an unknown
        // environment or resource fails before anything changes.
        environment.removeBaseResource(resource);
    }

    /**
     * Create an environment from JSON input or from legacy query parameters. With query parameters,
     * the ID of an existing environment is returned if one already exists with the given name.
     * @return environment id
     */
    @PUT
    @Path("/createEnvironment")
    @Summary("Create a new environment")
    @Produces(MediaType.TEXT_PLAIN)
    @Template("ENVIRONMENT_JSON_TEMPLATE")
    public Response createEnvironment(
            @Description("Application to add the environment to") @QueryParam("application") ApplicationParam applicationParam,
            @Description("Name of the new environment") @QueryParam("name") String name,
            @Description("Description of the new environment") @QueryParam("description") String description,
            @Description("Color of the new environment, in hex format. For a REST call, URL encode the # symbol; for example, %23ff0000 for pure red. For a udclient command, put the color in hex format in quotes; for example '#ff0000'.") @QueryParam("color") String color,
            @Description("Whether the environment requires approvals") @QueryParam("requireApprovals") boolean requireApprovals,
            @Description("Whether the environment allows self approvals") @QueryParam("noSelfApprovals") boolean noSelfApprovals,
            String input
            ) throws Exception {
        // Query booleans arrive as false when absent, so they count as provided only when true;
        // ?requireApprovals=false with a JSON body therefore passes the check below. The
        // application parameter is not counted, so it may accompany either mode.
        boolean queryParamsProvided = name != null || description != null || color != null || requireApprovals || noSelfApprovals;
        
        // Rejects mixing the two modes, so a body and legacy query fields are never silently
        // merged.
        if (StringUtils.isNotEmpty(input) && queryParamsProvided) {
            throw new IllegalArgumentException("Cannot provide legacy query parameters and environment JSON file at the same time. Must send one or the other");
        }
        
        String result;
        
        if (StringUtils.isNotEmpty(input)) { //then JSON is specified
            // The saved environment's JSON comes back from EnvironmentResource; only its id is
            // returned, as plain text to match the TEXT_PLAIN media type.
            JSONObject json = environmentResource.saveEnvironment(input);
            result = json.getString("id");
        } else {
            // Legacy path: creates the environment only if the application has none with this
            // name, and otherwise returns the existing ID.
            result = createEnvironmentFromQueryParams(applicationParam, name, description, color, requireApprovals, noSelfApprovals);
        }
        
        return Response.ok(result).build();
    }

    @PUT
    @Path("/createEnvironmentFromTemplate")
    @Summary("Create a new environment from template")
    @Description("This command creates and Environment from a template and attaches it to the specified application.")
    @Produces({MediaType.APPLICATION_JSON})
    @Template("ENVIRONMENT_FROMTEMPLATE_JSON_TEMPLATE")
    public JSONObject createEnvironmentFromTemplate(String input) throws Exception {
        // Only selected fields are copied into a new object below, so any other keys in the
        // submitted body are not forwarded to saveEnvironment.
        JSONObject submittedJson = new JSONObject(input);

        // fields of the submitted JSON
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        String applicationId = JSONUtilities.getStringFromJsonObject(submittedJson, "applicationId");
        String templateId = JSONUtilities.getStringFromJsonObject(submittedJson, "templateId");
        String templateName = JSONUtilities.getStringFromJsonObject(submittedJson, "templateName");
        JSONArray teamMappings = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "teamMappings");
        
        JSONObject environment = new JSONObject();
        environment.put("name", name);
        // Description is optional and is only put when present.
        if (description != null) {
            environment.put("description", description);
        }
        environment.put("applicationId", applicationId);
        
        // templateId is used only when the conversion yields a UUID. A missing or non-UUID
        // templateId falls through to the name branch, so in that case templateName must be
        // supplied.
        UUID templateUuid = JSONUtilities.attemptUUIDConversion(templateId);
        if (templateUuid != null) {
            EnvironmentTemplateParam param = paramFactory.newEnvironmentTemplate(templateId);
            // The returned template is discarded; the call resolves the template by ID before that
            // ID is forwarded.
            param.getValue();
            environment.put("templateId", templateId);
        } else {
            // handle by name
            if (templateName == null) {
                // Neither a usable templateId nor a templateName was given, so the environment
                // cannot be built.
                throw new TranslatableException("templateName or templateId is required.");
            }
            environment.put("templateName", templateName);
        }

        // Template property values are forwarded unchanged and only when the key exists; required
        // template properties are left for saveEnvironment to enforce.
        if(submittedJson.has("templateProperties")) {
            environment.put("templateProperties", submittedJson.getJSONArray("templateProperties"));
        }
        
        environment.put("teamMappings", teamMappings);
        return environmentResource.saveEnvironment(environment.toString());
    }

    /**
     * Update an existing environment
     */
    @PUT
    @Path("/update")
    @Summary("Update an environment")
    @Produces(MediaType.APPLICATION_JSON)
    @Template("ENVIRONMENT_JSON_TEMPLATE")
    public Response updateEnvironment(
            @Required @Description("Name or ID of the environment") @QueryParam("environment") EnvironmentParam environmentParam,
            @Description("Name or ID of the application; this value is required if you specify the environment name instead of ID") @QueryParam("application") ApplicationParam applicationParam,
            JSONObject submittedJson) throws Exception {
        // Resolves the target environment first; its ID and application are then used to complete
        // the update body.
        environmentParam.setApplicationParam(applicationParam);
        Environment environment = environmentParam.getValue();
        Application application = environment.getApplication();

        // Strips every key not present in ENVIRONMENT_JSON_TEMPLATE. Example:
        // {"name":"QA","existingId":"x","foo":1} becomes {"name":"QA"}.
        removeUnsupportedKeys(ENVIRONMENT_JSON_TEMPLATE, submittedJson);
        
        // existingId is not a template key, so the whitelist always removed it; this therefore
        // always points the save at the environment resolved above, whatever the caller sent.
        if(!submittedJson.has("existingId")) {
            submittedJson.put("existingId", environment.getId());
        }
        // applicationId is a template key, so a submitted value survives; otherwise the
        // environment's own application is filled in.
        if(!submittedJson.has("applicationId")) {
            submittedJson.put("applicationId", application.getId());
        }
        
        JSONObject result = environmentResource.saveEnvironment(submittedJson);
        
        return Response.ok(result).build();
    }

    /**
     * provision a new environment from a blueprint
     * @return JSON of the new environment
     */
    @PUT
    @Path("/provisionEnvironment")
    @Summary("Provision a cloud environment")
    @Description("This command provisions an instance of an application blueprint and creates an application environment based on that blueprint.")
    @Produces(MediaType.APPLICATION_JSON)
    @Template("PROVISION_JSON_TEMPLATE")
    public JSONObject provisionEnvironment(
            String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        
        // The resolver reads the application and blueprint identifiers (names or IDs) straight
        // from the submitted body.
        JSONResolver resolver = new JSONResolver(submittedJson);
        Application application = resolver.getApplication();
        ResourceTemplate blueprint = resolver.getResourceTemplate();
        
        // A blueprint is mandatory for provisioning; without one the request fails before the base
        // resource is looked up.
        if (blueprint == null) {
            throw new TranslatableException("Blueprint is required.");
        }

        
        // baseResource may be a resource path or an ID; ResourceParam resolves either form.
        String resourceIdOrPath = JSONUtilities.getStringFromJsonObject(submittedJson, "baseResource");
        Resource baseResource = paramFactory.newResource(resourceIdOrPath).getValue();

        // The resolved IDs are added next to the original fields, so the body passed to
        // saveEnvironment carries both the caller's identifiers and the resolved IDs.
        submittedJson.put("applicationId", application.getId());
        submittedJson.put("blueprintId", blueprint.getId());
        submittedJson.put("baseResourceId", baseResource.getId());
        
        return new EnvironmentResource().saveEnvironment(submittedJson.toString());
    }

    /**
     * Get the property values of an environment
     * @return JSON array of the environment's property values
     */
    @GET
    @Path("/getProperties")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get environment property values")
    public JSONArray getEnvironmentProperties(
            @Required @Description("Name or ID of the environment") @QueryParam("environment") EnvironmentParam environmentParam,
            @Description("Name or ID of the application; this value is required if you specify the environment name instead of ID") @QueryParam("application") ApplicationParam applicationParam)
            throws Exception {
        environmentParam.setApplicationParam(applicationParam);
        Environment environment = environmentParam.getValue();
        // Reads the environment's own property sheet; component environment properties are served
        // by the componentProperties endpoint instead.
        PropSheet propSheet = environment.getPropSheet();
        List<PropValue> propValues = propSheet.getPropValueList();
        return PropValueResource.getInstance().toJSON(propValues);
    }

    /**
     * gets the safe value of a property on an environment
     */
    @GET
    @Path("/getProperty")
    @Summary("Get the value of a custom property on an environment.")
    @Produces(MediaType.TEXT_PLAIN)
    public String getEnvironmentProperty(
            @Required @Description("Name of the property") @QueryParam("name") String propName,
            @Required @Description("Name or ID of the environment") @QueryParam("environment") EnvironmentParam environmentParam,
            @Description("Name or ID of the application; this value is required if you specify the environment name instead of ID") @QueryParam("application") ApplicationParam applicationParam)
            throws Exception {
        environmentParam.setApplicationParam(applicationParam);
        Environment environment = environmentParam.getValue();

        PropSheet propSheet = environment.getPropSheet();
        // Looked up by exact property name; a missing property becomes a 404 response carrying a
        // plain-text message.
        PropValue propValue = propSheet.getPropValueObject(propName);

        if (propValue == null) {
            throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND)
                    .entity("Property, '" + propName + "', not found").build());
        }

        // Returns getSafeValue() rather than the raw stored value.
        return propValue.getSafeValue();
    }

    /**
     * Gets the list of component environment properties for an environment.
     * @return The list of component environment properties.
     */
    @GET
    @Path("/componentProperties")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get component environment properties for an environment")
    @Description("These properties are defined on the component and their values are set on the environment.")
    public JSONArray getComponentEnvironmentProperties(
            @Required @Description("Name or ID of the environment") @QueryParam("environment") EnvironmentParam environmentParam,
            @Description("Name or ID of the application; this value is required if you specify the environment name instead of ID") @QueryParam("application") ApplicationParam applicationParam,
            @Required @Description("Name or ID of the component") @QueryParam("component") ComponentParam componentParam)
            throws Exception {
        environmentParam.setApplicationParam(applicationParam);
        Environment environment = environmentParam.getValue();
        Component component = componentParam.getValue();

        // The sheet holds this environment's values for properties defined on the component, not
        // the environment's own properties.
        PropSheet propertiesForComponent = environment.getPropertiesForComponent(component);
        return PropSheetResource.getInstance().getPropValues(propertiesForComponent);
    }
    
    /**
     * Modify a component environment property value.  If a property value is not specified, the property
     *   value will have an empty string set.  If the property is not defined on the component, a 404 is returned.
     */
    @PUT
    @Path("/componentProperties")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Set a component environment property value")
    @Description("This command will set a component property value specifically for this environment.")
    @Template("SET_COMPONENT_ENVIRONMENT_PROP_JSON_TEMPLATE")
    public JSONObject setComponentEnvironmentProperty(
            String input) throws Exception {
        
        // An empty body or a missing name, component or environment key is rejected before any
        // lookup happens.
        CLIUtilities.assertNonEmptyInput(input);
        JSONObject inputJson = new JSONObject(input);
        CLIUtilities.checkRequiredJsonProperties(inputJson, "name", "component", "environment");
        
        String applicationParam = JSONUtilities.getStringFromJsonObject(inputJson, "application");
        String componentParam = JSONUtilities.getStringFromJsonObject(inputJson, "component");
        String environmentParam = JSONUtilities.getStringFromJsonObject(inputJson, "environment");
        String propName = JSONUtilities.getStringFromJsonObject(inputJson, "name");
        String propValue = JSONUtilities.getStringFromJsonObject(inputJson, "value");

        Environment env = null;
        
        // The resolver sees only the three identifiers, so value and name from the body cannot
        // affect how the application, component and environment are resolved.
        JSONObject obj = new JSONObject();
        obj.put("application", applicationParam);
        obj.put("component", componentParam);
        obj.put("environment", environmentParam);
        JSONResolver resolve = new JSONResolver(obj);
        
        env = resolve.getEnvironment();
        // The permission check runs before the property sheet is read or written.
        env.assertAction("Manage Properties");

        PropSheet propSheet = env.getPropertiesForComponent(resolve.getComponent());
        PropValue propValueObject = propSheet.getPropValueObject(propName);

        Component component = resolve.getComponent();
        PropSheetDef sheetDef = component.getEnvironmentPropSheetDef();
        // The definition comes from the component's environment property sheet definition; a name
        // not defined there gives a 404 and nothing is written.
        PropDef propDef = sheetDef.getPropDef(propName);
        

        if (propDef == null) {
            throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND)
                    .entity("Property, '" + propName + "', not defined").build());
        }
        
        // An omitted value sets the property to an empty string instead of failing.
        if (propValue == null) {
            propValue = "";
        }
        

        // setPropValue returns the stored value object, which replaces the one looked up earlier
        // and is what the response renders.
        propValueObject = propSheet.setPropValue(propName, propValue);

        return PropValueResource.getInstance().toJSON(propValueObject, JSONOutputType.BASIC);
    }
    
   
    
    /**
     * Delete an environment, optionally with its attached resources and cloud instances.
     */
    @DELETE
    @Path("/deleteEnvironment")
    @Summary("Delete an environment")
    public void deleteEnvironment(
            @Required @Description("Name or ID of the environment") @QueryParam("environment") EnvironmentParam environmentParam,
            @Description("Name or ID of the application; this value is required if you specify the environment name instead of ID") @QueryParam("application") ApplicationParam applicationParam,
            @Description("Specify true to delete all resources in this environment, including all subresources. If this value and 'deleteCloudInstances' is set to true, then all agent objects in use by this environment will be deleted when the agent goes offline.  (Optional)") @QueryParam("deleteAttachedResources") Boolean deleteAttachedResources,
            @Description("Specify true to delete any associated instances in the cloud provider; this parameter is valid only for environments that were created dynamically along with the environment (Optional)") @QueryParam("deleteCloudInstances") Boolean deleteCloudInstances)
            throws Exception {
        environmentParam.setApplicationParam(applicationParam);
        // The cloud-instance flag comes before the attached-resources flag in this call, the
        // reverse of this method's parameter order; both are null when omitted.
        environmentResource.deleteEnvironment(environmentParam, deleteCloudInstances, deleteAttachedResources);
    }
    


    @PUT
    @Path("/propValue")
    @Produces({MediaType.APPLICATION_JSON})
    @Summary("Set a property on environment")
    @Template("SET_ENVIRONMENT_PROP_JSON_TEMPLATE")
    public JSONObject setEnvironmentProperty(String input) throws Exception {
        
        // Same input checks as setComponentEnvironmentProperty, but only name and environment are
        // required here.
        CLIUtilities.assertNonEmptyInput(input);
        JSONObject inputJson = new JSONObject(input);
        CLIUtilities.checkRequiredJsonProperties(inputJson, "name", "environment");
                
        String environmentName = JSONUtilities.getStringFromJsonObject(inputJson, "environment");
        String applicationInput = JSONUtilities.getStringFromJsonObject(inputJson, "application");
        
        ApplicationParam applicationParam = null;
        // A null or empty application string leaves the parameter null, so the environment must
        // then be given by ID.
        if (!StringUtils.isEmpty(applicationInput)) {
            applicationParam = paramFactory.newApplication(applicationInput);
        }
        
        Environment environment = paramFactory.newEnvironment(applicationParam, environmentName).getValue();
        PropSheet propSheet = environment.getPropSheet();
        // The template's sheet is passed together with the environment's own sheet;
        // CLIUtilities.setPropValueFromJson decides how the two are used when storing the value.
        PropSheet templatePropSheet = environment.getTemplatePropSheet();
        
        PropValue pv = CLIUtilities.setPropValueFromJson(propSheet, templatePropSheet, inputJson);

        return PropValueResource.getInstance().toJSON(pv, JSONOutputType.BASIC);
    }
    
    @PUT
    @Path("/teams")
    @Summary("Add an environment to a team")
    public void addEnvironmentToTeam(
            @Description("Name or ID of the application; this value is required if you specify the environment name instead of ID") @QueryParam("application") ApplicationParam applicationParam,
            @Required @Description("Name or ID of the environment") @QueryParam("environment") EnvironmentParam environmentParam,
            @Required @Description("Name or ID of the team") @QueryParam("team") TeamParam teamParam, 
            @Description("Name of the type to use. Leave blank if you are using the type \"Standard Application\".") @QueryParam("type") String typeName) {
        environmentParam.setApplicationParam(applicationParam);
        Environment environment = environmentParam.getValue();
        // typeName is passed through unchanged, including null when the query parameter is
        // omitted.
        SecuritySchemaHelper.getInstance().addTeamMapping(environment, teamParam.getValue(), typeName);
    }

    @DELETE
    @Path("/teams")
    @Summary("Remove an environment from a team")
    public void removeEnvironmentFromTeam(
            @Description("Name or ID of the application; this value is required if you specify the environment name instead of ID") @QueryParam("application") ApplicationParam applicationParam,
            @Required @Description("Name or ID of the environment") @QueryParam("environment") EnvironmentParam environmentParam,
            @Required @Description("Name or ID of the team") @QueryParam("team") TeamParam teamParam, 
            @Description("Name of the type to use. Leave blank if you are using the type \"Standard Application\".") @QueryParam("type") String typeName) {
        environmentParam.setApplicationParam(applicationParam);
        Environment environment = environmentParam.getValue();
        // Takes the same arguments as addEnvironmentToTeam and removes the matching mapping
        // through SecuritySchemaHelper.
        SecuritySchemaHelper.getInstance().removeTeamMapping(environment, teamParam.getValue(), typeName);
    }
    
    /**
     * Lists z/OS artifacts of a version that later deployments replaced. Example: checked version
     * V1 holds files A and B, and V2 deployed later holds B, so the result is one entry for B with
     * versionName V2; A stays mapped to V1 and is not listed.
     */
    @GET
    @Path("/{environmentId}/{componentId}/{resourceId}/overlappingArtifacts/{versionId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get all artifacts overlapped in the given version")
    @Description("Get all artifacts that are overlapped by later versions. "
            + "A version is considered safe to rollback if it does not contain overlapping artifacts. "
            + "It is risky to roll back a version if that version contains overlapping artifacts. "
            + "This command applies only to z/OS component versions. ")
    public JSONArray getOverlappingArtifacts(
            @Required @Description("Name or ID of the environment") @PathParam("environmentId") EnvironmentParam environmentParam,
            @Required @Description("Name or ID of the component") @PathParam("componentId") ComponentParam componentParam,
            @Required @Description("Name or ID of the resource") @PathParam("resourceId") ResourceParam resourceParam,
            @Required @Description("Name or ID of the version to check risky status") @PathParam("versionId") VersionParam versionParam
            ) throws Exception {
        // All four path values are resolved without an application parameter, so the environment
        // must be resolvable from its path segment alone.
        Environment environment = environmentParam.getValue();
        Component component = componentParam.getValue();
        Version versionToCheck = versionParam.getValue();
        Resource currentResource = resourceParam.getValue();
        JSONArray overwritedArtifacts = new JSONArray();
        // No version deployed after the checked one means nothing can overlap it, so an empty
        // array is returned before any artifact metadata is loaded.
        List<Version> versionsDeployedAfterCheckVersion = ZOSComponentVersionsUtils.getVersionsDeployedAfterOneVersion(component, currentResource, versionToCheck);
        if(versionsDeployedAfterCheckVersion.size()<=0) {
            return overwritedArtifacts;
        }
        // Keeps only the non-redundant versions that were also deployed after the checked one, in
        // the order of the non-redundant list.
        List<Version> noRedundantVersions = environment.getNoRedundantVersionsForComponent(component);
        List<Version> noRedundantVersionsAfterCheckVersion = new LinkedList<>();
        for (Version version : noRedundantVersions) {
            if(versionsDeployedAfterCheckVersion.contains(version)) {
                noRedundantVersionsAfterCheckVersion.add(version);
            }
        }        
        // Filled by getCheckVersionArtifacts with the checked version's metadata, keyed by
        // normalized path, and later used to name the overlapped artifacts.
        Map<String,FileMetadata> artifactsPath2MetadataMap = new HashMap<>();
        ServiceRegistry reg = ServiceRegistry.getInstance();
        VersionArtifactService vas = reg.getInstance(VersionArtifactService.class);
        // Starts with every qualifying artifact path of the checked version mapped to the checked
        // version itself.
        Map<String, Version> artifactsDeployedVersionMap = getCheckVersionArtifacts(versionToCheck, 
                artifactsPath2MetadataMap, vas, component.getIgnoreQualifiers());
        // Each later version overwrites the entries for paths it also contains, so when several
        // versions share a path the last one in list order is the one reported.
        for (Version versionDeployedAfterTheCheckVersion : noRedundantVersionsAfterCheckVersion) {
            updateCheckVersionArtifactsDeployedVersion(versionDeployedAfterTheCheckVersion, artifactsDeployedVersionMap, vas, component.getIgnoreQualifiers());
        }
        for (Map.Entry<String, Version> fileMetadataEntry : artifactsDeployedVersionMap.entrySet()) {
            // Entries still pointing at the checked version were never overlapped and are left
            // out.
            if(!versionToCheck.equals(fileMetadataEntry.getValue())) {
                JSONObject metaJson = new JSONObject();
                FileMetadata fileMetadata = artifactsPath2MetadataMap.get(fileMetadataEntry.getKey());
                // Name and action come from the checked version's metadata, while versionName
                // names the version that overlapped it.
                String artifactName =  ZOSComponentVersionsUtils.getZosArtifactName(fileMetadata);
                String action = ZOSComponentVersionsUtils.getZosArtifactAction(fileMetadata);
                String versionName = fileMetadataEntry.getValue().getName();
                metaJson.put("name", artifactName);
                metaJson.put("action", action);
                metaJson.put("versionName", versionName);
                overwritedArtifacts.put(metaJson);
                }
            }
        return overwritedArtifacts;
    }

    @POST
    @Path("/{environment}/removeInventoryForUnmappedComponents")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Removes environment inventory for components with no resources in the enviroment resources.")
    public JSONObject removeInventoryForUnmappedComponents(
            @Description("Name or ID of the application; this value is required if you specify the environment name instead of ID") @QueryParam("application") ApplicationParam applicationParam,
            @Required @Description("Name or ID of the environment") @PathParam("environment") EnvironmentParam environmentParam
            ) throws JSONException {
        // The environment path segment may be a name when the application query parameter is
        // supplied.
        environmentParam.setApplicationParam(applicationParam);
        Environment env = environmentParam.getValue();
        // Requires execute permission on the environment before any inventory is removed.
        env.assertExecute();
        Application app = env.getApplication();
        
        // Collects the IDs of components that have at least one resource mapping in this
        // environment.
        Set<UUID> cIds = environmentFactory.getEnvironmentComponentResourceMappings(env)
                .stream()
                .map(mapping -> mapping.getComponentId())
                .collect(Collectors.toSet());
        
        DesiredInventoryUpdater diu = inventoryFactory.getDesiredInventoryUpdater();
        // Example: the application has components A, B and C and only A is mapped, so desired
        // inventory for B and C in this environment is removed.
        app.getComponentIdSet().stream()
            .filter(cId -> !cIds.contains(cId))
            .forEach(cId -> diu.removeEntriesForComponentAndEnvironment(cId, env.getId()));
            
        // Commits the removals and opens a new transaction before the count is read and the
        // response is built.
        txRef.commitAndBegin();
        
        return new JSONObject()
                .put("removedCount", diu.getRemovedCount());
    }

    /**
     * Creates an environment from the legacy query parameters, or returns the ID of an existing
     * one with the same name.
     */
    private String createEnvironmentFromQueryParams(ApplicationParam applicationParam,
            String name, String description, String color,
            boolean requireApprovals, boolean noSelfApprovals) {
        // Create a new environment if one does not already exist with the same name.
        Application application = applicationParam.getValue();
        // An existing environment with this name is returned as is; the description, color and
        // approval flags of the request are then ignored.
        Environment existingEnvironment = application.getEnvironment(name);
        String result;

        if (existingEnvironment == null) {
            // The security resource is created first, with the default teams, and passed into
            // createEnvironment so the new environment is secured from the start.
            SecurityResource resource =
                environmentFactory.createResourceForSecuredWithDefaultTeams(Environment.class, name);
            Environment environment =
                environmentFactory.createEnvironment(name, application, resource);
            // Settings are applied after creation and passed through as given, including null
            // description or color.
            environment.setDescription(description);
            environment.setColor(color);
            environment.setRequireApprovals(requireApprovals);
            environment.setNoSelfApprovals(noSelfApprovals);

            result = environment.getId().toString();
        } else {
            // Return the existing environment's ID if one already exists
            result = existingEnvironment.getId().toString();
        }
        return result;
    }
    
    /**
     * Re-points artifact paths from the checked version to this later version. Only meta-only
     * entries that are files or sequential directories count, and only paths already in the map
     * are updated, so the map never grows.
     */
    private void updateCheckVersionArtifactsDeployedVersion(Version version , Map<String, Version> artifactsOverwriteVersionMap, 
            VersionArtifactService vas, int ignoreQualifiers) {
        List<FileMetadata> metaList = vas.getMetadata(version);
        for (FileMetadata fileMetadata : metaList) {
            if(fileMetadata.isMetaOnly()) { 
                // Normalized with the same ignoreQualifiers count as in getCheckVersionArtifacts,
                // so matching artifacts produce equal keys.
                String fileMetadataPath = ZOSComponentVersionsUtils.getPathWithQualifiersRemoved(fileMetadata, ignoreQualifiers);
                if((fileMetadata.getType() == FileMetadata.Type.DIRECTORY && "sequential"
                        .equalsIgnoreCase(fileMetadata.getZosContainerType())  && 
                        artifactsOverwriteVersionMap.containsKey(fileMetadataPath))) {
                    artifactsOverwriteVersionMap.put(fileMetadataPath, version);
                } else if(fileMetadata.getType() == FileMetadata.Type.FILE && 
                        artifactsOverwriteVersionMap.containsKey(fileMetadataPath)) {
                    artifactsOverwriteVersionMap.put(fileMetadataPath, version);
                }
            }
        }
    }

    /**
     * Fills both maps with the checked version's qualifying artifacts: normalized path to the
     * checked version, and normalized path to its metadata.
     */
    private Map<String, Version> getCheckVersionArtifacts(Version versionToCheck, 
            Map<String, FileMetadata> artifactsPath2MetadataMap, VersionArtifactService vas, int ignoreQualifiers) {
        Map<String, Version> artifactsOverwriteVersionMap = new HashMap<>();
        List<FileMetadata> metasInCheckVersion = vas.getMetadata(versionToCheck);
        for (FileMetadata fileMetadata : metasInCheckVersion) {
            if(fileMetadata.isMetaOnly()) {
                String fileMetadataPath = ZOSComponentVersionsUtils.getPathWithQualifiersRemoved(fileMetadata, ignoreQualifiers);
                // Same selection rule as updateCheckVersionArtifactsDeployedVersion; metadata
                // entries that are neither files nor sequential directories are skipped.
                if((fileMetadata.getType() == FileMetadata.Type.DIRECTORY && 
                        "sequential".equalsIgnoreCase(fileMetadata.getZosContainerType()))){
                    artifactsOverwriteVersionMap.put(fileMetadataPath, versionToCheck);
                    artifactsPath2MetadataMap.put(fileMetadataPath, fileMetadata);
                } else if(fileMetadata.getType() == FileMetadata.Type.FILE) {
                    artifactsOverwriteVersionMap.put(fileMetadataPath, versionToCheck);
                    artifactsPath2MetadataMap.put(fileMetadataPath, fileMetadata);
                }
            }
        }
        return artifactsOverwriteVersionMap;
    }  
        
    /**
     * List the redundant versions of a component in an environment, optionally removing them from the inventory.
     */
    @DELETE
    @Path("/{environmentId}/redundantVersions/{componentId}")
    @Produces("application/json")
    @Summary("Delete all redundant versions for a component in an environment")
    @Description("A version is considered redundant if all of its files have been replaced by versions that have been deployed more recently to the same environment.")
    public JSONArray deleteRedundantDesiredInventoryVersions(
            @PathParam("environmentId") EnvironmentParam environmentParam,
            @Description("Name or ID of the component") @PathParam("componentId") ComponentParam componentParam,
            @Description("If set to true, redundant versions will be removed from the environment's inventory.") @QueryParam("deleteRedundant") Boolean deleteRedundant) throws Exception {
        Environment environment = environmentParam.getValue();
        Component component = componentParam.getValue();
        // The redundant set is always computed and returned; removal happens only when
        // deleteRedundant is true.
        Set<Version> redundantVersionsSet = environment.getRedundantVersionsForComponent(component);
        // A missing flag counts as false, so the call only lists versions.
        if (Boolean.TRUE.equals(deleteRedundant)) {
            List<DesiredInventoryEntry> desiredInventoryList = environment.getDesiredInventoryForComponent(component);
            DesiredInventoryUpdater desiredInventoryUpdater = inventoryFactory.getDesiredInventoryUpdater();
            ResourceInventoryUpdater resourceInventoryUpdater = inventoryFactory.getResourceInventoryUpdater();
            
            for (DesiredInventoryEntry desiredInventoryEntry : desiredInventoryList) {
                // Each desired entry is resolved to its version so it can be tested against the
                // redundant set.
                Version version = versionFactory.getVersionForId(desiredInventoryEntry.getVersionUuid());
                if (redundantVersionsSet.contains(version)) {
                    //delete the desiredInventoryEntry if redundant
                    desiredInventoryUpdater.removeEntry(desiredInventoryEntry.getId());
                }
            }
            
            //remove from the resource inventory
            for (Version version4Resource : redundantVersionsSet) {
                // For each redundant version, finds the resources that currently hold it and their
                // inventory entries.
                Map<Resource, List<ResourceInventoryEntry>> resource2InventoryEntryMap = 
                        environment.getCurrentResourceInventoryMapForVersion(version4Resource);
                for (Map.Entry<Resource, List<ResourceInventoryEntry>> entry : resource2InventoryEntryMap.entrySet()) {
                    Resource currentResource = entry.getKey();
                    List<ResourceInventoryEntry> resourceInventoryList = entry.getValue();
                    for (ResourceInventoryEntry resourceInventoryEntry : resourceInventoryList) {
                        // Removes one entry per resource, version and status, covering every
                        // status that version has on that resource.
                        resourceInventoryUpdater.removeEntry(currentResource.getId(), version4Resource.getId(), 
                                resourceInventoryEntry.getStatus());
                    }
                }
            }
        }
        // Rendered the same way whether or not anything was deleted.
        return VersionResource.getInstance().toJSON(redundantVersionsSet, JSONOutputType.BASIC);
    }
    
    @GET
    @Path("/{environmentId}/latestDesiredInventory/")
    @Produces("application/json")
    @Summary("Get the latest desired inventory for an environment.")
    @Description("This command returns a JSON array of all of the desired inventory for an environment.")
    public JSONArray getLatestDesiredInventory(@Description("Name or ID of the environment")
    @PathParam("environmentId") EnvironmentParam environmentParam) throws Exception
    {
        // Ungrouped variant: one array element per desired inventory entry.
        return getAllLatestDesiredInventory(environmentParam, false);
    }

    @GET
    @Path("/{environmentId}/latestDesiredInventory/{groupVersions}")
    @Produces("application/json")
    @Summary("Get all of the latest desired inventory for an environment.")
    @Description("This command returns a JSON array of all of the desired inventory for an environment. It optionally groups the desired inventory by component.")
    public JSONArray getAllLatestDesiredInventory(@Description("Name or ID of the environment")
    @PathParam("environmentId") EnvironmentParam environmentParam, 
    @Description("True if the versions should be grouped by component.")
    @PathParam("groupVersions") Boolean groupVersions) throws Exception
    {
        Environment environment = environmentParam.getValue();
        JSONArray result = new JSONArray();
        JSONObject cachedResults = null;
        // cachedResults exists only in grouped mode and collects each component's first entry,
        // keyed by component ID.
        if(groupVersions){
            cachedResults = new JSONObject();
        }
        List<DesiredInventoryEntry> entries = inventoryFactory.getDesiredEntriesForEnvironment(environment.getId());
        // Built and run once before the loop so every entry's JSON is rendered against the same
        // report.
        EnvironmentCompliancyReport envCompReport = new EnvironmentCompliancyReport(environment, true, true);
        envCompReport.run();
        
        for(DesiredInventoryEntry entry : entries){
            // skip entries recorded against the application itself rather than a component
            if(entry.getComponentUuid().equals(environment.getApplication().getId())) {
                continue;
            }
            JSONObject entryJson = DesiredInventoryResource.toJSON(entry, envCompReport);
            // The component is fetched inside impersonateSystem.
            Component component = userLookup.impersonateSystem(() -> componentFactory.getComponentForId(entry.getComponentUuid()));
            String compId = component.getId().toString();
            PropSheet propSheet = environment.getActivePropsForComponent(component);
            // propVersion is added only when the component has an active property sheet in this
            // environment.
            if (propSheet != null) {
                entryJson.put("propVersion", propSheet.getPersistenceData().getRelativeVersion());
            }

            // Entries for components that are no longer in the application's component list are
            // dropped.
            if(environment.getApplication().getComponentList().contains(component)){
                if(groupVersions){
                    // Grouping example: entries E1, E2, E3 for component C produce E1 carrying
                    // additionalVersions [E2, E3].
                    if(cachedResults.has(compId)){
                        JSONObject cachedEntry = cachedResults.getJSONObject(compId);
                        JSONArray cachedArray = null;
                        if(cachedEntry.has("additionalVersions")){
                            cachedArray = cachedEntry.getJSONArray("additionalVersions");
                        }
                        else{
                            cachedArray = new JSONArray();
                        }
                        cachedArray.put(entryJson);
                        cachedEntry.put("additionalVersions", cachedArray);
                        cachedResults.put(compId, cachedEntry);
                    }
                    else{
                        cachedResults.put(compId, entryJson);
                        // In grouped mode result temporarily holds component IDs in first-seen
                        // order; they serve as the name list for toJSONArray below.
                        result.put(compId);
                    }
                }
                else{
                    result.put(entryJson);
                }
            }
        }

        if(groupVersions){
            // Jettison's toJSONArray returns the values for those names in the same order, or null
            // when the name list is empty.
            result = cachedResults.toJSONArray(result);
        }
        // Covers grouped mode with no entries, where toJSONArray returned null, so callers always
        // receive an array.
        if(result == null){
            result = new JSONArray();
        }
        return result;
    }
    
    /**
     * List the versions of a component in an environment's desired inventory, optionally removing them from the inventory.
     */
    @DELETE
    @Path("/{environmentId}/versions/{componentId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Delete all versions for a component in an environment")
    public JSONArray deleteAllDesiredInventoryVersions(
            @PathParam("environmentId") EnvironmentParam environmentParam,
            @Description("Name or ID of the component") @PathParam("componentId") ComponentParam componentParam,
            @Description("If set to true, versions will be removed from the environment's inventory.") @QueryParam("deleteVersions") Boolean deleteVersions) throws Exception {
        Environment environment = environmentParam.getValue();
        Component component = componentParam.getValue();
        // A set, so a version that appears in several desired entries is listed only once.
        Set<Version> versionsForComponentSet = new HashSet<>();
        List<DesiredInventoryEntry> desiredInventoryList = environment.getDesiredInventoryForComponent(component);
        DesiredInventoryUpdater desiredInventoryUpdater = inventoryFactory.getDesiredInventoryUpdater();
        ResourceInventoryUpdater resourceInventoryUpdater = inventoryFactory.getResourceInventoryUpdater();

        // delete entries from inventory, save versions to list for output
        for (DesiredInventoryEntry desiredInventoryEntry : desiredInventoryList) {
            Version version = versionFactory.getVersionForId(desiredInventoryEntry.getVersionUuid());
            versionsForComponentSet.add(version);
            
            // Without deleteVersions=true nothing is removed and the call only lists versions.
            if (Boolean.TRUE.equals(deleteVersions)) {
                desiredInventoryUpdater.removeEntry(desiredInventoryEntry.getId());
            }
        }

        // delete entries from resource inventory
        if (Boolean.TRUE.equals(deleteVersions)) {
            // Resource inventory is cleared on every resource this environment uses for the
            // component, independent of which versions were listed above.
            List<Resource> resourceList = environment.getResourcesForComponents(Collections.singletonList(component));
            for (Resource resource : resourceList) {
                resourceInventoryUpdater.removeEntriesForResourceAndComponent(resource.getId(), component.getId());
            }
        }
        
        return VersionResource.getInstance().toJSON(versionsForComponentSet, JSONOutputType.BASIC);
    }
    
    /**
     * Gets the latest snapshot for an environment.
     * @return A JSON object of the latest snapshot deployed to the environment.
     * @throws Exception If an error occurs.
     */
    @GET
    @Path("/{environment}/snapshot")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get the latest snapshot deployed to an environment")
    public JSONObject getLatestSnapshotForEnvironment(
            @Description("Name or ID of the application; this value is required if you specify the environment name instead of ID") @QueryParam("application") ApplicationParam applicationParam,
            @Required @Description("Name or ID of the environment") @PathParam("environment") EnvironmentParam environmentParam) 
                    throws Exception {
        environmentParam.setApplicationParam(applicationParam);
        Environment environment = environmentParam.getValue();
        // The latest snapshot deployed to the environment is rendered at BASIC detail.
        Snapshot snapshot = environment.getLatestSnapshot();
        return SnapshotResource.getInstance().toJSON(snapshot, JSONOutputType.BASIC);
    }   
    

    @GET
    @Path("/compliancy")
    @Produces( { MediaType.APPLICATION_JSON })
    @Summary("Get the compliancy of a given environment")
    public JSONObject loadEnvironmentCompliancy(
            @Required @Description("Name or ID of environment") @QueryParam("environment") EnvironmentParam environmentParam,
            @Description("Name or ID of application (required if environment is specified by name)") @QueryParam("application") ApplicationParam applicationParam
    ) throws Exception {
        environmentParam.setApplicationParam(applicationParam);
        Environment environment = environmentParam.getValue();
        // Read permission on the environment is checked as the caller before the report runs.
        environment.assertRead();
        
        CompliancyReport report = compliancyReportFactory.apply(environment);
        // The report itself runs as the system user, after the caller's read check has passed.
        userLookup.doAsSystemUser(report::run);
        
        return DesiredInventoryResource.toJSON(report);
    }
    
    @GET
    @Path("/gate")
    @Produces( { MediaType.APPLICATION_JSON })
    @Summary("Get the environment gate of a given environment")
    public JSONObject getEnvironmentGate(
            @Required @Description("Name or ID of environment") @QueryParam("environment") EnvironmentParam environmentParam,
            @Description("Name or ID of application (required if environment is specified by name)") @QueryParam("application") ApplicationParam applicationParam
    ) throws Exception {
        environmentParam.setApplicationParam(applicationParam);
        Environment env = environmentParam.getValue();
        // Read permission is checked on the environment's application.
        env.getApplication().assertRead();
        
        EnvironmentGate gate = env.getGate();
        
        JSONObject result = new JSONObject();
        
        // An environment without a gate yields an empty JSON object rather than an error.
        if (gate != null) {
            result = gate.toJSON();
        }
        return result;
    }
    
    @POST
    @Path("/gate")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Save the environment gate of a given environment. "
        + "Environment gates are JSON objects consisting of operators \"OR\", \"AND\", and \"NOT\", as well as status UUIDs. "
        + "A valid operator is a JSON Object with a single key corresponding to one of the three operator types, and with a list of operators or UUIDs as its value. "
        + "A valid gate begins with an enclosing OR operator containing one or more AND operators. "
        + "AND operators can contain only UUIDs or NOT operators. "
        + "NOT operators must contain a single UUID which corresponds to a known version or snapshot status.")
    @Template("ENVIRONMENT_GATE_TEMPLATE")
    public JSONObject saveEnvironmentGate(
            @Required @Description("Name or ID of environment") @QueryParam("environment") EnvironmentParam environmentParam,
            @Description("Name or ID of application (required if environment is specified by name)") @QueryParam("application") ApplicationParam applicationParam,
            String input
    ) throws Exception {
        environmentParam.setApplicationParam(applicationParam);
        Environment environment = environmentParam.getValue();
        // Editing a gate needs the Edit Basic Settings action on the environment.
        environment.assertAction("Edit Basic Settings");

        // An environment created from a template cannot have its gate saved here.
        if (environment.getEnvironmentTemplate() != null) {
            throw new TranslatableException("The environment gate cannot be updated because the given environment inherits from a template.");
        }
        
        JSONObject submittedJson = new JSONObject(input);
        EnvironmentGate existingGate = environment.getGate();
        // The first save creates a gate from the JSON and attaches it; later saves replace the
        // JSON of the existing gate.
        if (existingGate == null) {
            existingGate = environmentFactory.createEnvironmentGate(submittedJson);
            environment.setGate(existingGate);
        } else {
            existingGate.setJSON(submittedJson);
        }

        return existingGate.toJSON();
    }
    
    @DELETE
    @Path("/gate")
    @Summary("Delete the environment gate of a given environment")
    public void deleteEnvironmentGate(
            @Required @Description("Name or ID of environment") @QueryParam("environment") EnvironmentParam environmentParam,
            @Description("Name or ID of application (required if environment is specified by name)") @QueryParam("application") ApplicationParam applicationParam
    ) throws Exception {
        environmentParam.setApplicationParam(applicationParam);
        Environment env = environmentParam.getValue();
        // Requires Edit Basic Settings on the environment and read permission on its application.
        env.assertAction("Edit Basic Settings");
        env.getApplication().assertRead();
        
        // An environment created from a template cannot have its gate deleted here.
        if (env.getEnvironmentTemplate() != null) {
            throw new TranslatableException("The environment gate cannot be deleted because the given environment inherits from a template.");
        }
        
        EnvironmentGate gate = env.getGate();
        // Detaches the gate only when one exists and renders non-null JSON; otherwise the call
        // does nothing and still succeeds.
        if (gate != null && gate.toJSON() != null) {
            env.setGate(null);
        }
    }

    /**
     * Remove any keys from a submitted JSON that are not supported by the equivalent resource schema.
     */
    private void removeUnsupportedKeys(JSONObject supportedKeys, JSONObject submittedJson) {
        // Relies on the key iterator removing a key from the object itself, so the caller's
        // submittedJson is changed in place.
        Iterator<String> itr = submittedJson.keys();
        while(itr.hasNext()) {
            String key = itr.next();
            if(!supportedKeys.has(key)) {
                itr.remove();
            }
        }
    }
}
