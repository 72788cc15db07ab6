/*
 * Exposes the command-line REST operations on components under /component: reading components,
 * their versions, properties and tags; creating, updating, importing, exporting and deleting
 * components; and managing team mappings, environment property definitions, resource property
 * definitions and version property definitions. The static JSON templates are sample request
 * bodies, and each is named by the @Template annotation of the endpoint that accepts that body.
 * Most endpoints first turn a name-or-ID query parameter or body field into a Component through
 * ComponentParam. Endpoints that change a component usually call assertAction with a permission
 * name before making any change. Persistence and lookups are handed to the component and tag
 * factories from FactoryLookup, and to ComponentResource and ComponentCLIHelper.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.PropDef.PropDefType;
import com.torrotix.air.property.prop_def.PropDefAllowedValue;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.air.property.web.rest.PropValueResource;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.web.cli.CLIUtilities;
import com.torrotix.ds.web.cli.JSONResolver;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.deploy.ComponentTemplateParam;
import com.torrotix.ds.web.rest.config.ComponentResource;
import com.torrotix.ds.web.rest.config.VersionResource;
import com.torrotix.ds.web.rest.process.ProcessResource;
import com.torrotix.ds.web.rest.tag.TagResource;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;
import com.torrotix.security.rest.team.TeamParam;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
import org.codehaus.jettison.json.JSONTokener;

/**
 * The class has no mutable static state and no shared instance state besides the injected UriInfo,
 * so a new instance per request behaves the same as any other.
 */
@Path("/component")
@Summary("Resources for working with components and for retrieving new component versions.")
public class ComponentCLIResource {

    /**
     * Sample body for importVersions. Its values are human-readable hints for CLI users, not
     * defaults, and the nested properties object holds free-form plugin property name/value pairs.
     */
    public static final JSONObject INTEGRATE_JSON_TEMPLATE;

    /**
     * Sample body for createComponent. Unlike the update template it includes name, because a new
     * component has no query parameter that identifies it.
     */
    public static final JSONObject COMPONENT_JSON_TEMPLATE;

    /**
     * Sample body for setComponentProperty. Only name and component are enforced as required, by
     * checkRequiredJsonProperties.
     */
    public static final JSONObject SET_COMPONENT_PROP_JSON_TEMPLATE;

    /**
     * Sample body for addEnvironmentProperty. The secure key appears here because only the add
     * path reads it to choose the SECURE type.
     */
    public static final JSONObject ADD_ENV_PROP_JSON_TEMPLATE;

    /**
     * Sample body for updateEnvironmentProperty. It has no secure key because the update path
     * never changes the type of an existing definition.
     */
    public static final JSONObject UPDATE_ENV_PROP_JSON_TEMPLATE;

    /**
     * Sample body shared by the resource property definition add and update endpoints and by
     * setComponentVersionPropDef.
     */
    public static final JSONObject COMP_PROP_DEF_JSON_TEMPLATE;

    /**
     * Describes one entry of a teamMappings array. It is embedded as the sample element in both
     * the create and update component templates.
     */
    public static final JSONObject TEAMMAPPINGS_TEMPLATE;

    /**
     * Sample body for updateComponent. The component being updated comes from the query parameter,
     * so the body carries no name or ID key.
     */
    public static final JSONObject UPDATE_COMPONENT_JSON_TEMPLATE;

    static {
        // Jettison's put declares the checked JSONException. Every key here is a non-null literal,
        // so the catch only satisfies the compiler. If it did fire, the RuntimeException would
        // fail class initialization with an ExceptionInInitializerError.
        try {
            // Must be assigned before the two component templates that embed it. Java's
            // definite-assignment rules reject any read of a blank static final before its
            // assignment.
            TEAMMAPPINGS_TEMPLATE = new JSONObject()
                .put("teamId", "ID of a team, either this field or teamLabel are needed to specify a team")
                .put("teamLabel", "Name of the team to map the environment to, either this field or teamId are needed to specify a team")
                .put("resourceRoleId", "Id of Resource Type to apply to this team mapping (optional, can specify either" + 
                    " this or resourceRoleLabel")
                .put("resourceRoleLabel", "Name of Resource Type to apply to this team mapping (optional, can specify" + 
                    " either this or resourceRoleId");

            // The component key names the target component, and properties carries source
            // configuration plugin values, for example to request a specific version.
            INTEGRATE_JSON_TEMPLATE = new JSONObject()
            	.put("component", "Component name or ID")
            	.put("properties", new JSONObject()
    	    		.put("Source configuration plugin property name", "Property value"));

            // The template* keys pick a component template by ID, or by name and version when no
            // ID is given. The cleanup keys are ignored when inheritSystemCleanup is true.
            COMPONENT_JSON_TEMPLATE = new JSONObject()
                .put("name", "Component name or ID")
                .put("description", "Description")
                .put("templateId", "ID of the template to use (Optional)")
                .put("templateName", "Name of a template to use; this parameter is ignored if "
                                     + " templateId is specified (Optional)")
                .put("templateVersion", "Version number of the specified template (Optional)")
                .put("importAutomatically", "Specify true to import new versions automatically")
                .put("useVfs", "Boolean")
                .put("sourceConfigPlugin", "The name of the source configuration plug-in to use (Optional)")
                .put("defaultVersionType", "The default type to create versions with; valid values are FULL and INCREMENTAL")
                .put("inheritSystemCleanup", "Inherit the system cleanup settings. If set to true, this overrides the other cleanup attributes. (Optional, Boolean)")
                .put("cleanupDaysToKeep", "Number of days to keep versions; omit this parameter to inherit the system settings (Optional)")
                .put("cleanupCountToKeep", "Number of most recent versions to keep; omit this parameter to inherit the system settings (Optional)")
                .put("integrationTag", "Tag name of the Agent to use for importing new component versions (Optional)")
                .put("integrationAgent", "ID of the Agent to use for importing new component versions (Optional)")
                .put("properties", new JSONObject()
                    .put("Source configuration plugin property name", "Property value"))
                .put("teamMappings",  new JSONArray()
                    .put(TEAMMAPPINGS_TEMPLATE));
            
			// The teamMappings array carries the mapping sample plus a plain "(Optional)" string
			// element as a hint. The template/ key shows how template-inherited property values
			// are addressed by prefixing their name.
			UPDATE_COMPONENT_JSON_TEMPLATE = new JSONObject()
                .put("description", "Description (Optional)")
                .put("templateId", "ID of the template to use (Optional)")
                .put("templateName", "Name of a template to use; this parameter is ignored if "
                                     + " templateId is specified (Optional)")
                .put("templateVersion", "Version number of the specified template (Optional)")
                .put("importAutomatically", "Specify true to import new versions automatically (Optional)")
                .put("useVfs", "Boolean (Optional)")
                .put("sourceConfigPlugin", "The name of the source configuration plug-in to use (Optional)")
                .put("defaultVersionType", "The default type to create versions with; valid values are FULL and INCREMENTAL (Optional)")
                .put("inheritSystemCleanup", "Inherit the system cleanup settings. If set to true, this overrides the other cleanup attributes. (Optional, Boolean)")
                .put("cleanupDaysToKeep", "Number of days to keep versions; omit this parameter to inherit the system settings (Optional)")
                .put("cleanupCountToKeep", "Number of most recent versions to keep; omit this parameter to inherit the system settings (Optional)")
                .put("integrationTag", "Tag name of the Agent to use for importing new component versions (Optional)")
                .put("integrationAgent", "ID of the Agent to use for importing new component versions (Optional)")
                .put("template/nameOfTemplateProperty", "value of a template-inherited property with name prefixed by 'template/' (Optional)")
                .put("properties", new JSONObject()
                    .put("Source configuration plugin property name", "Property value"))
                .put("teamMappings",  new JSONArray()
                    .put(TEAMMAPPINGS_TEMPLATE)
                    .put("(Optional)"));

            // isSecure is optional. Its documented default is the property's current secure state,
            // or false for a property that does not exist yet.
            SET_COMPONENT_PROP_JSON_TEMPLATE = new JSONObject()
                .put("component", "Name or ID of the component")
                .put("name", "Name of the property")
                .put("value", "Value of the property (optional)")
                .put("label", "The label of the property (optional)")
                .put("description", "The description of the property (optional)")
                .put("isSecure", "Whether the property is secure; the default is the current state of the property, "
                                 + "or false if the property is not yet specified (optional)");
                
            // pattern follows java.util.regex.Pattern syntax. default, not value, is the key for
            // the default value of environment property definitions.
            ADD_ENV_PROP_JSON_TEMPLATE = new JSONObject()
                .put("name", "Name of the property")
                .put("component", "Name or ID of the component")
                .put("label", "Label of the property (Optional)")
                .put("default", "Default value (Optional)")
                .put("description", "Description for the property (Optional)")
                .put("required", "Whether the property is required (Optional, Boolean)")
                .put("pattern", "A regular expression that specifies valid values for the property. Follows java.util.regex.Pattern (Optional)")
                .put("secure", "Specify true to create a secure property (Optional, Boolean)");

            // Same keys as the add template except secure.
            UPDATE_ENV_PROP_JSON_TEMPLATE = new JSONObject()
                .put("name", "Name of the property")
                .put("component", "Name or ID of the component")
                .put("label", "Label of the property (Optional)")
                .put("default", "Default value (Optional)")
                .put("description", "Description for the property (Optional)")
                .put("required", "Whether the property is required (Optional, Boolean)")
                .put("pattern", "A regular expression that specifies valid values for the property. Follows java.util.regex.Pattern (Optional)");
                
            // allowedValues is a single comma-separated string, not a JSON array. It is split and
            // trimmed by setComponentVersionPropDef.
            COMP_PROP_DEF_JSON_TEMPLATE= new JSONObject()
                .put("name", "Name of the property to set")
                .put("component", "Name or ID of the component")
                .put("description", "Description for the property (Optional)")
                .put("required", "Whether the property is required (Optional, Boolean)")
                .put("label", "Label of the property (Optional)")
                .put("value", "Default value of the property definition (Optional)")
                .put("allowedValues", "Comma separated list of allowed values in SELECT or MULTI_SELECT properties (Optional)")
                .put("pattern", "A regular expression that specifies valid values for the property. Follows java.util.regex.Pattern (Optional)")
                .put("type", "the type of property definition; valid values are TEXT (the default), , TEXTAREA, CHECKBOX, SELECT, MULTI_SELECT, DATETIME, and SECURE)");
                
                
        }
        catch (JSONException e) {
            // should never happen
            throw new RuntimeException(e);
        }
    }
    
    //**********************************************************************************************
    // CLASS METHODS
    //**********************************************************************************************
    public static ComponentCLIResource getInstance() {
        // Each call returns a fresh instance. Because @Context fields are filled only when the
        // JAX-RS runtime creates the resource, an instance obtained here has no injected UriInfo.
        return new ComponentCLIResource();
    }

    //**********************************************************************************************
    // INSTANCE FIELDS
    //**********************************************************************************************
    @Context
    UriInfo uriInfo;
    
    //**********************************************************************************************
    // API
    //**********************************************************************************************
    
    /**
     * Returns a JSON representation of a component.
     *
     * @param cp                ComponentParam with name/id for component.
     *
     */
    @GET
    @Path("/info")
    @Produces("application/json")
    @Summary("Get information about a component")
    @Description("This command returns a JSON representation of a component.")
    public JSONObject getComponent(@Required
                                   @Description("Name or ID of the component")
                                   @QueryParam("component")
                                   ComponentParam cp)
    throws Exception {
        // The component query parameter is bound into a ComponentParam by JAX-RS, and getValue
        // yields the resolved Component.
        Component component = cp.getValue();
        
        // Asks for the BASIC, EXTENDED and LINKED formats together, giving the richest
        // single-component view; the list endpoints below ask for BASIC only.
        return ComponentCLIHelper.getInstance().toJSON(component, 
                                                       JSONOutputType.BASIC, 
                                                       JSONOutputType.EXTENDED,
                                                       JSONOutputType.LINKED);
    }
    
    /**
     * Read-only: resolves the template named by the template query parameter and lists the
     * components the factory reports as using it.
     */
    @GET
    @Path("/componentList")
    @Produces("application/json")
    @Summary("Get a list of all components using this template")
    @Description("This command returns a JSON representation of a list of components.")
    public JSONArray getAllComponentsForTemplate(@Required
                                   @Description("Name or ID of the component template")
                                   @QueryParam("template")
                                   ComponentTemplateParam componentTemplateParam)
    throws Exception {
        
        // ComponentTemplateParam accepts a template name or ID, as the parameter description
        // states.
        ComponentTemplate template = componentTemplateParam.getValue();
        
        // The factory query does the filtering by template; an empty list gives an empty JSON
        // array.
        List<Component> allComponents = getComponentFactory().getAllComponentsForTemplate(template);

        // basic output
        return ComponentCLIHelper.getInstance().toJSON(allComponents, 
                                                       new JSONOutputFormatter[]{JSONOutputType.BASIC});
    }
    
    /**
     * The raw request body is parsed here only to locate the component and check permission; the
     * integration itself receives the original string.
     */
    @PUT
    @Path("/integrate")
    @Produces("application/json")
    @Summary("Import new component versions")
    @Description("This command polls the source configuration for new component versions. "
    		+ "Add property name/value pairs as necessary - this can be used to add specific versions.")
    @Template("INTEGRATE_JSON_TEMPLATE")
    public Response importVersions(String data)
    throws Exception {
        // convert input to json
        JSONObject submittedJson = new JSONObject(data);
        
        // The resolver reads references out of the submitted body; here it supplies the component
        // given under the component key of INTEGRATE_JSON_TEMPLATE.
        JSONResolver resolver = new JSONResolver(submittedJson);
        
        
        // Runs before the component lookup and permission check, so while the server is in
        // maintenance mode every import request is rejected with this message, whatever component
        // it names.
        SystemConfiguration.getInstance().checkMaintenanceMode(
                "A version import was attempted, but rejected while the server is in maintenance mode");
        
        // The resolved component is wrapped back into a ComponentParam because
        // runComponentIntegration takes the parameter type rather than the entity.
        Component component = resolver.getComponent();
        ComponentParam compParam = new ComponentParam(component);
        // "Manage Versions" is required on the component before any polling of the source
        // configuration starts.
        component.assertAction("Manage Versions");
        
        // Passes the unparsed body so ComponentResource can read the properties object itself,
        // including any version-specific values.
        return ComponentResource.getInstance().runComponentIntegration(compParam, data);
    }

    /**
     * Root GET of /component. The deprecated active flag only filters in one direction; the
     * factory's full list is returned otherwise.
     */
    @GET
    @Produces("application/json")
    @Summary("Get information about all components on the server")
    @Description("This command returns a JSON representation of all components on the server.")
    public JSONArray getComponents(@Deprecated
                                   @QueryParam("active")
                                   Boolean active)
    throws Exception {
        // active=false gives an empty array without touching the factory. A missing flag (null) or
        // active=true falls through and returns every component the factory lists.
        if (active != null && !active) {
            // inactive components are requested: return an empty array
            return new JSONArray();
        }
        
        // Each component is serialized with BASIC output only, which keeps the full-server listing
        // smaller than the /info view.
        List<Component> allComponents = getComponentFactory().getAllComponents();

        // basic output
        return ComponentCLIHelper.getInstance().toJSON(allComponents, 
                                                       new JSONOutputFormatter[]{JSONOutputType.BASIC});
    }
    
   
    /**
     * Accepts either one exported component object or an array of them, and returns the import
     * results pretty-printed as a string.
     */
    @PUT
    @Path("/import")
    @Summary("Import component from json file.")
    @Produces("application/json")
    public String importComponent(@Description("Suppport values are UPGRADE_IF_EXISTS, "
                +"CREATE_NEW_IF_EXISTS, FAIL_IF_DOESNT_EXIST, UPGRADE_IF_EXISTS, "
                +"USE_EXISTING_IF_EXISTS. Default is UPGRADE_IF_EXISTS.")
                                  @QueryParam("componentTemplateUpgradeType")
                                  ComponentResource.ComponentTemplateUpgradeType compTempUpType,
                                  @Description("Suppport values are UPGRADE_IF_EXISTS, "
                +"CREATE_NEW_IF_EXISTS, FAIL_IF_DOESNT_EXIST, UPGRADE_IF_EXISTS, "
                +"USE_EXISTING_IF_EXISTS. Default is UPGRADE_IF_EXISTS.")
                                  @QueryParam("processUpgradeType")
                                  ProcessResource.ProcessUpgradeType processUpgradeType,
                                  @Required
                                  @Description("create or update")
                                  @QueryParam("disposition")
                                  String disposition,
                                  String json)
    throws Exception {
        // Missing upgrade types default to UPGRADE_IF_EXISTS, so existing templates and processes
        // referenced by the import are upgraded unless the caller asks otherwise.
        if (compTempUpType == null) {
            compTempUpType = ComponentResource.ComponentTemplateUpgradeType.UPGRADE_IF_EXISTS;
        }
        if (processUpgradeType == null) {
            processUpgradeType = ProcessResource.ProcessUpgradeType.UPGRADE_IF_EXISTS;
        }
        
        // Derived from the required disposition parameter; it tells importComponentFromJSON
        // whether to create a new component or update an existing one.
        boolean isUpgrade;
        
        // The comparison ignores case, so "Create" and "CREATE" both give isUpgrade=false and
        // "Update" gives true. Any other word, such as "replace", is rejected below before the
        // body is parsed.
        if (disposition.equalsIgnoreCase("create")) {
            isUpgrade = false;
        }
        else if (disposition.equalsIgnoreCase("update")) {
            isUpgrade = true;
        }
        else {
            throw new TranslatableException("Disposition must be either create or update.");
        }
        
        // Only the first JSON value of the body is read. Its runtime type decides between the
        // single-object and the array import paths.
        JSONTokener tokener = new JSONTokener(json);
        Object object = tokener.nextValue();
        
        // A top-level array imports one component per element. The result array keeps the input
        // order, with one import result per element.
        if (object instanceof JSONArray) {
            return importComponent((JSONArray) object, isUpgrade, 
                    compTempUpType, processUpgradeType).toString(4);
        }
        else if (object instanceof JSONObject) {
            // A top-level object is a single exported component.
            return importComponent((JSONObject) object, isUpgrade, 
                    compTempUpType, processUpgradeType).toString(4);
        }
        else {
            // A body whose first value is a string, number, boolean or null is neither shape and
            // is rejected.
            throw new TranslatableException("Unexpected import json format.");
        }
    }
    
    /**
     * Creation is handed entirely to ComponentCLIHelper, which receives the raw body string and
     * parses it itself.
     */
    @PUT
    @Path("/create")
    @Produces("application/json")
    @Summary("Create a component")
    @Template("COMPONENT_JSON_TEMPLATE")
    public JSONObject createComponent(String data)
        throws Exception {
    	
        return ComponentCLIHelper.getInstance().saveComponent(data);
    }
    
    /**
     * Uses the same save path as creation, but pins the target component from the query parameter.
     */
    @PUT
    @Path("/update")
    @Produces("application/json")
    @Summary("Update the basic settings of a component")
    @Template("UPDATE_COMPONENT_JSON_TEMPLATE")
    public JSONObject updateComponent(@Required @Description("The name or id of an existing component")
        @QueryParam("component") ComponentParam cp, String data)
        throws Exception {
		
        // The body is parsed here rather than in the helper because an extra key has to be added
        // before saving.
        JSONObject submittedJson = new JSONObject(data);
    	Component component = cp.getValue();
        
    	// Adding existingId makes saveComponent act on this component. put replaces any existingId
    	// already present in the body, so the query parameter always wins over the body.
    	submittedJson.put("existingId", component.getId());

    	return ComponentCLIHelper.getInstance().saveComponent(submittedJson);
    }
    
    /**
     * Removes a definition from the component's environment property sheet definition; nothing is
     * returned on success.
     */
    @DELETE
    @Path("/removeEnvProp")
    @Produces("application/json")
    @Summary("Delete a component environment property")
    public void removeEnvironmentProperty(@Required
                                          @Description("Name or ID of the component")
                                          @QueryParam("component")
                                          ComponentParam componentParam,
                                          @Required
                                          @Description("Name of the property to remove")
                                          @QueryParam("name")
                                          String propName)
        
        throws Exception {
        
        Component component = componentParam.getValue();
        // The permission check comes before the lookup, so a caller without "Manage Properties"
        // cannot learn whether the property exists.
        component.assertAction("Manage Properties");
        
        // Environment property definitions live on their own sheet definition, separate from the
        // resource and version sheets used further down.
        PropSheetDef epsDef = component.getEnvironmentPropSheetDef();
        PropDef propToRemove = epsDef.getPropDef(propName);
        
        // A missing name raises a translatable error with %1 and %2 placeholders. The
        // resource-definition removal instead answers 404 through assertComponentPropDefFound.
        if (propToRemove == null) {
            throw new TranslatableException("Could not find environment property %1 to remove from component %2",
                                        propName, component.getName());
        }
        
        epsDef.removePropDef(propToRemove);
     }
     
    /**
     * Creates a new environment property definition from the JSON body; the component is named
     * inside the body, not in a query parameter.
     */
    @PUT
    @Path("/addEnvProp")
    @Produces("application/json")
    @Summary("Create a component environment property")
    @Template("ADD_ENV_PROP_JSON_TEMPLATE")
    public void addEnvironmentProperty(String propDefJson)
        throws Exception {
        // Rejects an empty body before JSON parsing, so the caller gets the CLI's own input error
        // rather than a JSON syntax error.
        CLIUtilities.assertNonEmptyInput(propDefJson);
        
        JSONObject inputJson = new JSONObject(propDefJson);

        String propName = JSONUtilities.getStringFromJsonObject(inputJson, "name");
        Boolean isSecure = JSONUtilities.getBooleanFromJsonObject(inputJson, "secure");
        
        // Only two types are possible on this path. secure=true gives SECURE; false or a missing
        // key gives TEXT. For example {"name":"pw","secure":true} creates a SECURE definition.
        PropDefType propDefType = PropDefType.TEXT;
        if (isSecure != null && isSecure) {
            propDefType = PropDefType.SECURE;
        }
        
        // The component reference is read from the body's component key and resolved like a
        // query-parameter ComponentParam.
        ComponentParam componentParam = new ComponentParam(JSONUtilities.getStringFromJsonObject(inputJson,"component"));
        Component component = componentParam.getValue();

        component.assertAction("Manage Properties");
        
        
        // The type is fixed at creation here. The update endpoint never changes it, because
        // setEnvironmentPropDefValuesFromJson does not read secure.
        PropDef newPropDef = component.getEnvironmentPropSheetDef()
                              .createPropDef(propDefType, propName);
        
        // The label defaults to the property name; a label key in the body overrides it in the
        // next call.
        newPropDef.setLabel(propName);
        
        // Applies label, default, description, required and pattern from the body; absent keys
        // leave the values just set.
        setEnvironmentPropDefValuesFromJson(inputJson, newPropDef);
    }
    
    /**
     * Changes an existing environment property definition in place; only the keys present in the
     * body are applied.
     */
    @POST
    @Path("/updateEnvProp")
    @Produces("application/json")
    @Summary("Update a component environment property")
    @Template("UPDATE_ENV_PROP_JSON_TEMPLATE")
    public void updateEnvironmentProperty(String propDefJson)
        throws Exception {
        CLIUtilities.assertNonEmptyInput(propDefJson);
        
        JSONObject inputJson = new JSONObject(propDefJson);
        // The name identifies which definition to change; it cannot be used to rename one.
        String propName = JSONUtilities.getStringFromJsonObject(inputJson, "name");
        
        
        ComponentParam componentParam = new ComponentParam(JSONUtilities.getStringFromJsonObject(inputJson,"component"));
        Component component = componentParam.getValue();
        
        component.assertAction("Manage Properties");
        
        // A missing definition is reported as 404 by the shared assertion before any field is
        // touched.
        PropDef propDef = component.getEnvironmentPropSheetDef().getPropDef(propName);
        assertComponentPropDefFound(propName, component, propDef);
        
        // Shares the field-copy helper with the add path, so add and update accept the same
        // optional keys apart from secure.
        setEnvironmentPropDefValuesFromJson(inputJson, propDef);
    }

    /**
     * Removes a resource property definition; both the component and name query parameters are
     * required.
     */
    @DELETE
    @Path("/removeResPropDef")
    @Produces("application/json")
    @Summary("Delete a component resource property definition")
    public void removeComponentResourcePropDef(@Required
                                          @Description("Name or ID of the component")
                                          @QueryParam("component")
                                          ComponentParam componentParam,
                                          @Required
                                          @Description("Name of the property definition to remove")
                                          @QueryParam("name")
                                          String propName)
        throws Exception {

        // A blank name is refused with 400 before the component is even resolved.
        if (StringUtils.isEmpty(propName)) { 
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
                .entity("Property name is required")
                .type(MediaType.TEXT_PLAIN_TYPE)
                .build());
        }
        
        Component component = componentParam.getValue();
        
        // Permission is checked before the lookup, in the same order as the environment removal.
        component.assertAction("Manage Properties"); 
        
        // Resource property definitions are kept on the component's resource property sheet
        // definition.
        PropSheetDef resDef = component.getResourcePropSheetDef();
        PropDef propToRemove = resDef.getPropDef(propName);
        
        // An unknown name produces a 404 plain-text response rather than a translatable error.
        assertComponentPropDefFound(propName, component, propToRemove);

        resDef.removePropDef(propToRemove);
     }
     
    /**
     * Creates a resource property definition of any PropDefType and returns its JSON with the
     * owning component ID added.
     */
    @POST
    @Path("/addResPropDef")
    @Produces("application/json")
    @Summary("Create a component resource property definition")
    @Template("COMP_PROP_DEF_JSON_TEMPLATE")
    public JSONObject addComponentResourcePropDef(String propDefJson)
        throws Exception {
        CLIUtilities.assertNonEmptyInput(propDefJson);
        
        JSONObject inputJson = new JSONObject(propDefJson);

        // Name and component are both validated, and a blank either one gives 400 before the type
        // is parsed or the component resolved.
        String propName = JSONUtilities.getStringFromJsonObject(inputJson, "name");

        String componentString = JSONUtilities.getStringFromJsonObject(inputJson,"component");
        
        assertPropNameAndComponentAreNotEmpty(propName, componentString);
         
        String typeName = JSONUtilities.getStringFromJsonObject(inputJson, "type");
         
        // TEXT is the default when type is absent or empty.
        PropDefType propDefType = PropDefType.TEXT;
        // Enum.valueOf needs the exact constant name: "SELECT" works, while "select" or "Select"
        // throws IllegalArgumentException.
        if (!StringUtil.isEmpty(typeName)) {
         	propDefType = PropDefType.valueOf(typeName);
        }
        
        // Resolved only after the cheap input checks, so bad input never triggers a component
        // lookup.
        ComponentParam componentParam = new ComponentParam(componentString);
        Component component = componentParam.getValue();

        component.assertAction("Manage Properties");
        
        // Creation happens after the permission check; the remaining fields are filled in
        // afterwards by PropDefAPIHelper.
        PropDef newPropDef = component.getResourcePropSheetDef()
                              .createPropDef(propDefType, propName);
        
        // The helper both applies the body's fields (label, description, value, allowed values,
        // pattern and so on) and renders the result.
        PropDefAPIHelper helper = new PropDefAPIHelper();
        helper.setValuesFromJSON(newPropDef, inputJson);
        JSONObject result = helper.toJSON(newPropDef);
        // The rendered definition does not identify its owner by itself, so the component ID is
        // added to the response.
        result.put("component", component.getId());
        return result;
    }
    
    /**
     * Updates an existing resource property definition through the same helper as creation; the
     * body's name selects the definition.
     */
    @POST
    @Path("/updateResPropDef")
    @Produces("application/json")
    @Summary("Update a component resource property definition")
    @Template("COMP_PROP_DEF_JSON_TEMPLATE")
    public JSONObject updateComponentResourcePropDef(String propDefJson)
        throws Exception {
        CLIUtilities.assertNonEmptyInput(propDefJson);
        
        JSONObject inputJson = new JSONObject(propDefJson);
        String propName = JSONUtilities.getStringFromJsonObject(inputJson, "name");
        String componentString = JSONUtilities.getStringFromJsonObject(inputJson, "component");
        
        // Same 400 check as creation, so a blank name or component never reaches the lookup.
        assertPropNameAndComponentAreNotEmpty(propName, componentString);
        
        ComponentParam componentParam = new ComponentParam(componentString);
        Component component = componentParam.getValue();
        
        component.assertAction("Manage Properties");
        
        // The lookup is by exact name on the resource sheet definition; a missing name is turned
        // into 404 by the assertion.
        PropDef propDef = component.getResourcePropSheetDef().getPropDef(propName);
        assertComponentPropDefFound(propName, component, propDef);
        
        // Only the helper decides which body keys change the definition; the response again
        // carries the component ID.
        PropDefAPIHelper helper = new PropDefAPIHelper();
        helper.setValuesFromJSON(propDef, inputJson);
        JSONObject result = helper.toJSON(propDef);
        result.put("component", component.getId());
        return result;
    }

    /**
     * Sets a custom property value on a component and returns the stored value as BASIC JSON.
     */
    @PUT
    @Path("/propValue")
    @Produces("application/json")
    @Summary("Set a property on a component")
    @Template("SET_COMPONENT_PROP_JSON_TEMPLATE")
    public JSONObject setComponentProperty(String inputJsonString)
    	throws Exception {
    	
    	// Empty input is rejected first, then name and component are checked as required keys
    	// before any lookup.
    	CLIUtilities.assertNonEmptyInput(inputJsonString);
    	
    	JSONObject inputJson = new JSONObject(inputJsonString);
    	CLIUtilities.checkRequiredJsonProperties(inputJson, "name", "component");
    	
    	String componentString = JSONUtilities.getStringFromJsonObject(inputJson, "component");
    	ComponentParam componentParam = new ComponentParam(componentString);
    	Component component = componentParam.getValue();
    	
    	// The component's own custom property sheet.
    	PropSheet propSheet = component.getCustomPropSheet();
    	
    	// The sheet holding values for properties defined by the component's template.
    	PropSheet templatePropSheet = component.getTemplatePropSheet();
    	
    	// Both sheets are passed so setPropValueFromJson can decide which one the named property
    	// belongs to and apply value, label, description and isSecure from the body.
    	PropValue pv = CLIUtilities.setPropValueFromJson(propSheet, templatePropSheet, inputJson);
    	
    	return PropValueResource.getInstance().toJSON(pv, JSONOutputType.BASIC);
    }
    
    /**
     * Upsert of a version property definition: it is created when the name is new and changed in
     * place otherwise, then returned as BASIC JSON.
     */
    @PUT
    @Path("/versionPropDefs")
    @Produces("application/json")
    @Summary("Set a version property for a component")
    @Description("Component version properties are available to each version of the component.")
    @Template("COMP_PROP_DEF_JSON_TEMPLATE")
    public JSONObject setComponentVersionPropDef(String json) throws Exception {
        CLIUtilities.assertNonEmptyInput(json);
        
        JSONObject inputJson = new JSONObject(json);
        // Every field is read as a string, so required is converted below with Boolean.valueOf.
        String propName = JSONUtilities.getStringFromJsonObject(inputJson, "name");
        
        ComponentParam cp = new ComponentParam(JSONUtilities.getStringFromJsonObject(inputJson, "component"));
        
        String propLabel = JSONUtilities.getStringFromJsonObject(inputJson, "label");
        String propValue = JSONUtilities.getStringFromJsonObject(inputJson, "value");
        String propDescription = JSONUtilities.getStringFromJsonObject(inputJson, "description");
        String propRequired = JSONUtilities.getStringFromJsonObject(inputJson, "required");
        String propValuePattern = JSONUtilities.getStringFromJsonObject(inputJson, "pattern");

        String allowedValues = JSONUtilities.getStringFromJsonObject(inputJson, "allowedValues");

        // type is read as an enum constant and may be absent; the null case is handled below.
        PropDefType type = JSONUtilities.getEnumFromJsonObject(inputJson, PropDefType.class, "type");

        Component component = cp.getValue();
        component.assertAction("Manage Properties");
        
        PropSheetDef psDef = component.getVersionPropSheetDef();
        
        // A definition that is missing is created with its label defaulting to its name and added
        // to the sheet before the other fields are applied.
        PropDef propDef = psDef.getPropDef(propName);
        
        // Set only when allowed values were replaced or a new default was supplied. Only then is
        // the default checked against the allowed values, so an untouched definition is not
        // revalidated.
        boolean checkDefaultValue = false;
        if (propDef == null) {
        	propDef = new PropDef(psDef, propName);
        	propDef.setLabel(propName);
        	
        	psDef.addPropDef(propDef);
        }

    	// Unlike the environment helper, these checks skip empty strings as well as nulls, so ""
    	// in the body leaves the current value unchanged.
    	if (!StringUtils.isEmpty(propLabel)) {
            propDef.setLabel(propLabel);
        }
        if (!StringUtils.isEmpty(propValuePattern)) {
            propDef.setPattern(propValuePattern);
        }
        // Boolean.valueOf gives true only for "true" in any case; "yes" or "1" set required to
        // false.
        if (!StringUtils.isEmpty(propRequired)) {
            propDef.setRequired(Boolean.valueOf(propRequired));
        }
        if (!StringUtils.isEmpty(propDescription)) {
            propDef.setDescription(propDescription);
        }
        // A non-empty allowedValues string replaces the whole list. Entries are split on commas,
        // trimmed, and blank or repeated entries are skipped; each value is also its own label.
        // For example "a, b,,a" yields a and b. "," removes every value and adds none, so
        // checkDefaultValue stays false.
        if (!StringUtils.isEmpty(allowedValues)) {
            propDef.removeAllAllowedValues();
            Set<String> allowedValuesSet = new HashSet<String>();

            String[] splits = allowedValues.split(",");
            for (String split : splits) {
                split = split.trim();
                if (!split.isEmpty() && !allowedValuesSet.contains(split)) {
                    propDef.addAllowedValue(split, split);
                    checkDefaultValue = true;
                    allowedValuesSet.add(split);
                }
            }
        }
        // The type is set on every call. An update that omits type therefore sets an existing
        // definition back to TEXT.
        if (type == null) {
            type = PropDefType.TEXT;   
        }
        propDef.setType(type);

        // A supplied default is trimmed before it is stored, so "  1500 " is saved as "1500".
        if (!StringUtils.isEmpty(propValue)) {
            checkDefaultValue = true;
            String propValueTrimmed = propValue.trim();
            propDef.setDefaultValue(propValueTrimmed);

            // DATETIME defaults must parse as a long count of milliseconds since the epoch. "1500"
            // passes and "abc" throws, after the trimmed value has already been set on the
            // definition.
            if (type.equals(PropDefType.DATETIME)) {
                try {
                    Long.parseLong(propValueTrimmed);
                }
                catch (NumberFormatException e) {
                    throw new TranslatableException("\"" + propValueTrimmed
                            + "\" must be formatted in milliseconds since Epoch.");
                }
            }
        }
       
        else {
            // Without a new value, any existing default is re-trimmed so stored defaults stay free
            // of surrounding spaces.
            String defaultValue = propDef.getDefaultValue();
            if (!StringUtils.isEmpty(defaultValue)) {
                propDef.setDefaultValue(defaultValue.trim());
            }
        }
        
        // Only types that carry allowed values are checked. The default must equal one of them
        // exactly, with case mattering: allowedValues "a,b" with value "c", or with value "A",
        // throws.
        if (checkDefaultValue && propDef.getType().hasAllowedValues()) {
            List<PropDefAllowedValue> currAllowedValues = propDef.getAllowedValues();
            String defaultValue = propDef.getDefaultValue();
            
            // There is nothing to compare when the default is empty or the allowed list is empty,
            // so those cases pass.
            if (!StringUtils.isEmpty(defaultValue) && !currAllowedValues.isEmpty()) {
                boolean found = false;
                for (PropDefAllowedValue allowedValue : currAllowedValues) {
                    if (allowedValue.getValue().equals(defaultValue)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    throw new TranslatableException("Default value '%s' is not in the allowed values '%s'.", 
                            defaultValue, propDef.getAllowedValueStrings());
                }
            }
        }
        // Serialized through PropDefResource with BASIC output, unlike the resource definitions,
        // which use PropDefAPIHelper.
        return new PropDefResource().toJSON(propDef, JSONOutputType.BASIC);
    }
    
    /**
     * Returns values for component properties.
     *
     * @param cp             ComponentParam with name/id for component.
     *
     */
    @GET
    @Path("/getProperties")
    @Produces("application/json")
    @Summary("Get values for component properties")
    @Description("This command returns all component properties.")
    public JSONArray getComponentProperties(@Required
                                         @Description("Name or ID of the component")
                                         @QueryParam("component")
                                         ComponentParam cp)
    throws Exception {
        Component component = cp.getValue();

        PropSheet propSheet = component.getCustomPropSheet();
        List<PropValue> propValues = propSheet.getPropValueList();

        // An empty formatter array requests no extra output types beyond the default rendering.
        return PropValueResource.getInstance().toJSON(propValues, new JSONOutputFormatter[0]);
    }

    /**
     * Returns the value of a given property on a component.
     *
     * @param cp             ComponentParam with name/id for component.
     * @param propertyName   Name of the property to get.
     *
     */
    @GET
    @Path("/getProperty")
    @Summary("Get the value of a property on a component. Property names can be prefixed to specify which set of properties"
            + "will be searched. Unprefixed properties will search custom 'Component Properties' on a component while a property"
            + "named such as template/propertyName will search the properties inherited from a component templates property definitions.")
    @Produces("text/plain")
    public String getComponentProperty(@Required
                                      @Description("Name or ID of the component")
                                      @QueryParam("component")
                                      ComponentParam cp,
                                      @Required
                                      @Description("Name of the property.")
                                      @QueryParam("name")
                                      String propertyName)
    throws Exception {
        // Looks up the name in the custom sheet first and then in the component's property sheet
        // group; the first non-null value wins.
        Component component = cp.getValue();
        
        String propValue = null;
        
        // An unprefixed name that exists as a custom property is answered here, and the group is
        // never consulted.
        propValue = component.getCustomPropSheet().getSafePropValue(propertyName);
        
        // The group lookup handles names such as template/propertyName, which address
        // template-inherited values as the @Summary describes.
        if(propValue == null) {
           
            propValue = component.getPropSheetGroup().getPropValue(propertyName);
        }

        // When neither source has a value, the response is 404 with a translated message naming
        // the property.
        if (propValue == null) {
            throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND)
                                                         .entity(TranslateUtil.i18n("Property not found: %1",
                                                                                  propertyName))
                                                         .build());
        }

        return propValue;
    }

    
    /**
     * Adds component to the given team.
     *
     * @param cp
     *            ComponentParam with name/id for component.
     * @param teamParam
     *            The name of team to assign the component name.
     * @param typeName
     *            The role type for mapping the component to the team.
     */
    @PUT
    @Path("/teams")
    @Summary("Add a component to a team")
    public void addComponentToTeam(@Required @Description("Name or ID of the component")
    @QueryParam("component") ComponentParam cp,
    @Required @Description("Name or ID of the team")
    @QueryParam("team") TeamParam teamParam,
    @Description("Name of the type to use. Leave blank if you are using the type \"Standard Component\".")
    @QueryParam("type") String typeName) {
        // "Manage Teams" on the component is required before the mapping is added. typeName may be
        // left out, as the parameter description allows.
        Component component = cp.getValue();
        component.assertAction("Manage Teams");
        SecuritySchemaHelper.getInstance().addTeamMapping(cp.getValue(), teamParam.getValue(), typeName);
    }
    
    /**
     * Removes component from given team.  
     *
     * @param cp
     *            ComponentParam with name/id for component.
     * @param teamParam
     *            The name of team to assign the component name.
     * @param typeName
     *            The role type for mapping the component to the team.
     */
    @DELETE
    @Path("/teams")
    @Summary("Remove a component from a team")
    public void removeComponentFromTeam(@Required @Description("Name or ID of the component")
    @QueryParam("component") ComponentParam cp,
    @Required @Description("Name or ID of the team")
    @QueryParam("team") TeamParam teamParam,
    @Description("Name of the type to use. Leave blank if you are using the type \"Standard Component\".")
    @QueryParam("type") String typeName) {
        // Uses the same permission and parameters as adding, so a mapping is removed with the same
        // team and type it was added with.
        Component component = cp.getValue();
        component.assertAction("Manage Teams");
        SecuritySchemaHelper.getInstance().removeTeamMapping(cp.getValue(), teamParam.getValue(), typeName);
    }

    // VERSIONS

    @GET
    @Path("/versions")
    @Summary("Get the versions of a component")
    @Produces("application/json")
    public JSONArray getComponentVersions(@Required
                                 @Description("Name or ID of the component")
                                 @QueryParam("component")
                                 ComponentParam cp,
                                 @Description("Specify true to include archived versions; the default is false")
                                 @QueryParam("inactive")
                                 boolean includeInactive,
                                 @Description("Specify a number greater than 0 to limit the number of results. If"
                                 		+ " numResults is not specified, or is given to be < 1, no limit is applied.")
                                 @QueryParam("numResults")
                                 int numResults)
    throws Exception {
        // A missing inactive parameter binds to false and a missing numResults to 0; per the
        // parameter description, 0 or any value below 1 means no limit.
        Component component = cp.getValue();
        
        List<Version> versions = 
                getComponentFactory().getVersionsForComponent(component, includeInactive, numResults);
        
        // Versions are rendered with an empty formatter array, the same default output used for
        // property values.
        return VersionResource.getInstance().toJSON(versions, new JSONOutputFormatter[0]);
    }
 
    @PUT
    @Path("/tag")
    @Summary("Add a tag to a component")
    public void addTagToComponent(@Required
                                 @Description("Name or ID of the component")
                                 @QueryParam("component")
                                 ComponentParam compParam,
                                 @Required
                                 @Description("Name of the tag")
                                 @QueryParam("tag")
                                 String tagName,
                                 @Description("Hex representation of the color for the tag, such as FF0000." +
                                             " This parameter is used only if the tag is being created.")
                                 @QueryParam("color")
                                 String color,
                                 @Description("Description of the tag. This parameter is used only if the tag is being created.")
                                 @QueryParam("description")
                                 String description) {
        
        // Adding a tag needs "Edit Basic Settings" on the component. Tags are looked up by name
        // within the Component tag type.
        Component component = compParam.getValue();
        component.assertAction("Edit Basic Settings");
        
        Tag tag = getTagFactory().getTagForName(Component.class, tagName);
        
        // A null description becomes empty so a newly created tag never carries null.
        if (description == null) {
            description = "";
        }
        
        // color must be exactly six hex digits without '#'. "ff0000" is accepted, while "#FF0000",
        // "F00" or a missing value fall back to FFFFFF.
        if (color == null || (!color.matches("^[a-fA-F0-9]{6}$"))) {
            color = "FFFFFF";
        }
        
        // Only a missing tag is created, with '#' prepended to the color. An existing tag is
        // reused as is, and the color and description given here are ignored.
        if (tag == null) {
            tag = getTagFactory().createTag(Component.class, tagName, "#" + color, description);
        }
        
        component.addTag(tag);
    }
    
    @DELETE
    @Path("/tag")
    @Summary("Delete a tag from a component")
    public void removeTagFromComponent(@Required
                                      @Description("Name or ID of the component")
                                      @QueryParam("component")
                                      ComponentParam compParam,
                                      @Required
                                      @Description("Name of the tag")
                                      @QueryParam("tag")
                                      String tagName) {
        
        // Removal resolves the tag by name in the same Component tag type used when adding it.
        Component component = compParam.getValue();
        
        Tag tag = getTagFactory().getTagForName(Component.class, tagName);
        
        component.removeTag(tag);
    }
    
    @GET
    @Path("/tag")
    @Summary("Return all tags on a component")
    @Produces("application/json")
    public JSONArray getTagsOnComponent(@Required
                                       @Description("Name or ID of the component")
                                       @QueryParam("component")
                                       ComponentParam compParam) throws Exception {
        
        // Returns the component's tags as a BASIC JSON array.
        Component component = compParam.getValue();
        
        return (new TagResource()).toJSON(component.getTags(), new JSONOutputFormatter[]{JSONOutputType.BASIC});
    }

    @GET
    @Path("/export")
    @Summary("Export a component to a json file.")
    @Produces("application/json")
    public Response exportComponent(@Required
                                @Description("Name or ID of the component")
                                @QueryParam("component")
                                ComponentParam compParam) throws Exception {
        // The exported JSON has the same shape that the /import endpoint accepts.
        return (new ComponentResource().exportComponent(compParam));
    }
    
    @DELETE
    @Path("deleteComponent")
    @Summary("Delete a component")
    public void deleteComponent(@Required
                                @Description("Name or ID of the component")
                                @QueryParam("component")
                                ComponentParam compParam) {

        // Deletion is handed straight to the component factory.
        Component component = compParam.getValue();
        getComponentFactory().deleteComponent(component);
    }
    // INTERNAL
    
    private JSONObject importComponent(JSONObject jsonOutObj, boolean up, ComponentResource.ComponentTemplateUpgradeType tempUpType, ProcessResource.ProcessUpgradeType procUpType) throws Exception {
        
    	// A new ComponentResource performs the import of one component object and returns its
    	// result JSON.
    	ComponentResource res = new ComponentResource();
    	
        return res.importComponentFromJSON(jsonOutObj, up, tempUpType, procUpType);
    }
    
    /**
     * Imports each element in order. An exception from any element propagates immediately, and the
     * elements after it are not attempted.
     */
    private JSONArray importComponent(JSONArray jsonResObj, boolean up, ComponentResource.ComponentTemplateUpgradeType tempUpType, ProcessResource.ProcessUpgradeType procUpType) throws Exception {
        JSONArray result = new JSONArray();
    	
        for (int i = 0; i < jsonResObj.length(); i++) {
            result.put(importComponent(jsonResObj.getJSONObject(i), up, tempUpType, procUpType));
        }
        
        return result;
    }

    /**
     * Copies the optional environment-definition fields from the body. Each key is applied only
     * when present, so omitted keys keep their current values.
     */
    private void setEnvironmentPropDefValuesFromJson(JSONObject inputJson, PropDef propDef) {
        String propLabel = JSONUtilities.getStringFromJsonObject(inputJson, "label");
        String propDefault = JSONUtilities.getStringFromJsonObject(inputJson, "default");
        String propDescription = JSONUtilities.getStringFromJsonObject(inputJson, "description");
        Boolean propIsRequired = JSONUtilities.getBooleanFromJsonObject(inputJson, "required");
        String propPattern = JSONUtilities.getStringFromJsonObject(inputJson, "pattern");
        
        // These are null checks, not emptiness checks, so a key given as "" clears the field,
        // which setComponentVersionPropDef would instead ignore.
        if (propLabel != null) {
            propDef.setLabel(propLabel);
        }
        if (propPattern != null) {
            propDef.setPattern(propPattern);
        }
        if (propDefault != null) {
            propDef.setDefaultValue(propDefault);
        }
        if (propDescription != null) {
            propDef.setDescription(propDescription);
        }
        // required is read as a JSON boolean here, unlike the version path, which reads it as a
        // string.
        if (propIsRequired != null) {
            propDef.setRequired(propIsRequired);
        }
    }

    /**
     * Turns a missing definition into a 404 plain-text response. It is used by both the
     * environment and resource definition endpoints, and all of them share this wording.
     */
    private void assertComponentPropDefFound(String propName, Component component, PropDef propDef) {
        if (propDef == null) {
            String responseText = String.format("Could not find resource property %s for component %s",
                                                propName, component.getName());
            throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND)
                        .entity(responseText)
                        .type(MediaType.TEXT_PLAIN_TYPE)
                        .build());
        }
    }

    /**
     * Gives 400 when either value is null or empty, before any component resolution.
     */
    private void assertPropNameAndComponentAreNotEmpty(String propName, String componentString) {
        if (StringUtils.isEmpty(propName) || StringUtils.isEmpty(componentString)) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
                        .entity("Component name and property name are required")
                        .type(MediaType.TEXT_PLAIN_TYPE)
                        .build());
        }
    }

    // == Helpers ==

    private TagFactory getTagFactory() {
        // Fetched from FactoryLookup on each use; nothing is cached in this class.
        return FactoryLookup.getTagFactory();
    }

    private ComponentFactory getComponentFactory() {
        // Also looked up on each use, like the tag factory.
        return FactoryLookup.getComponentFactory();
    }
}
