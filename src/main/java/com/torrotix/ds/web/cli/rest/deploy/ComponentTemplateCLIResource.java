/*
 * Serves the CLI's /componentTemplate REST endpoints: it lists templates, creates one from a JSON
 * body, adds or removes team mappings, reads and replaces property definitions, and exports or
 * imports templates. Each method checks or adjusts the request and then hands the real work to
 * ComponentTemplateResource, PropSheetDefAPIHelper, SecuritySchemaHelper or the template factory.
 * The class keeps no state of its own, and every helper is fetched on each call. The two static
 * JSON templates are sample request bodies that the @Template annotations refer to by field name.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.web.param.PropSheetDefParam;
import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.config.ImportConfigurationStrategy;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;
import com.torrotix.ds.web.param.deploy.ComponentTemplateParam;
import com.torrotix.ds.web.rest.config.ComponentTemplateResource;
import com.torrotix.ds.web.rest.process.ProcessResource;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/componentTemplate")
@Summary("Resources for working with component templates.")
public class ComponentTemplateCLIResource {

    public static final JSONObject COMPONENT_TEMPLATE_JSON_TEMPLATE;
    /**
     * Refers to the same array object as the helper's template, so this resource keeps no separate
     * copy.
     */
    public static final JSONArray COMPONENT_TEMPLATE_PROP_SHEET_DEF_JSON_TEMPLATE;
    
    static {
        // JSONObject.put declares the checked JSONException, so the whole build is wrapped.
        try {
            COMPONENT_TEMPLATE_JSON_TEMPLATE = new JSONObject()
                .put("name", "Component template name or ID")
                .put("description", "Component template description")
                .put("sourceConfigPluginName", "Name of the source configuration type")
                .put("componentType", "STANDARD or ZOS")
                .put("properties", new JSONObject()
                    .put("Source configuration plugin property name", "Property value")
                )
                .put("importAutomatically", "Optional, boolean. Force components to import versions automatically (true) or never import automatically (false). Leave blank to specify value when component is created.")
                .put("integrationTag", "Tag name of the Agent to use for importing new component versions (Optional)")
                .put("integrationAgent", "ID of the Agent to use for importing new component versions (Optional)")
                ;

            COMPONENT_TEMPLATE_PROP_SHEET_DEF_JSON_TEMPLATE = PropSheetDefAPIHelper.PROP_SHEET_DEF_JSON_ARRAY_TEMPLATE;
        } 
        catch (JSONException e) {
            // A static initializer cannot throw a checked exception, so it is rethrown unchecked,
            // and the class then fails to load.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a new instance on every call; this works because the class holds no per-instance
     * state.
     */
    public static ComponentTemplateCLIResource getInstance() {
        return new ComponentTemplateCLIResource();
    }

    /**
     * Protected so that a subclass can supply a different resource; the list and create methods go
     * through it.
     */
    protected ComponentTemplateResource getComponentTemplateResource() {
        return ComponentTemplateResource.getInstance();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)

    @Summary("Get information about all component templates on the server")
    @Description("This command returns a JSON representation of all component templates.")
    public JSONArray getComponentTemplates() throws Exception {
        List<ComponentTemplate> allComponentTemplates = getComponentTemplateFactory().getAllComponentTemplates();
        
        // The BASIC formatter is the only one passed, so every template is rendered in that output
        // type.
        return getComponentTemplateResource().toJSON(allComponentTemplates, new JSONOutputFormatter[]{JSONOutputType.BASIC});
    }

    @PUT
    @Path("/create")
    @Produces(MediaType.APPLICATION_JSON)

    @Summary("Create a component template from a JSON file")
    @Template("COMPONENT_TEMPLATE_JSON_TEMPLATE")
    public JSONObject createComponentTemplate(String rawJson) throws Exception {
        // A body that is not valid JSON throws JSONException here, before any other check runs.
        JSONObject json = new JSONObject(rawJson);
        
        // Properties are optional in the JSON
        JSONObject optionalProps = json.optJSONObject("properties");
        // optJSONObject also returns null when "properties" is present but is not an object, so
        // such a value is replaced with an empty object too.
        if (optionalProps == null) {
            json.put("properties", new JSONObject());
        }
        
        // The name is required.
        String name = json.optString("name");
        // optString gives an empty string for a missing key, so this one check rejects both a
        // missing name and an empty one.
        if (StringUtils.isEmpty(name)) {
            throw new TranslatableException("Name is required.");
        }
        
        // They have provided an agent ID if the JSON has the "integrationAgent" object parseable as a UUID
        if (JSONUtilities.getUUIDFromJsonObject(json, "integrationAgent") != null) {
            json.put("importConfigurationStrategy", ImportConfigurationStrategy.AGENT.name());
        }
        // No agent ID, but they provided an integrationTag name
        else if (StringUtils.isNotEmpty(json.optString("integrationTag"))) {
            json.put("importConfigurationStrategy", ImportConfigurationStrategy.TAG.name());
        }
        // No agent ID or integrationTag name was provided, so use the default strategy
        else {
            json.put("importConfigurationStrategy", ImportConfigurationStrategy.DEFAULT.name());
        }

        // The normalized JSON, with its default properties and derived strategy, is serialized
        // back to a string for the save call.
        return getComponentTemplateResource().saveComponentTemplate(json.toString());
    }

    @PUT
    @Path("/teams")
    
    @Summary("Add a component template to a team")
    public void addComponentTemplateToTeam(@Required @Description("Name or ID of the component template") @QueryParam("componentTemplate") ComponentTemplateParam componentTemplateParam,
                                      @Required @Description("Name or ID of the team") @QueryParam("team") TeamParam teamParam, 
                                      @Description("Name of the type to use. Leave blank if you are using the type \"Standard Component Template\".") @QueryParam("type") String type)
    {
        // type is null when the query parameter is omitted, and it is passed through unchanged.
        SecuritySchemaHelper.getInstance().addTeamMapping(componentTemplateParam.getValue(), teamParam.getValue(), type);                                                     
    }

    @DELETE
    @Path("/teams")
    
    @Summary("Remove a component template from a team")
    public void removeComponentTemplateFromTeam(@Required @Description("Name or ID of the component template")  @QueryParam("componentTemplate") ComponentTemplateParam componentTemplateParam,
            @Required @Description("Name or ID of the team") @QueryParam("team") TeamParam teamParam, 
            @Description("Name of the type to use. Leave blank if you are using the type \"Standard Component Template\".") @QueryParam("type") String type)
    {
        SecuritySchemaHelper.getInstance().removeTeamMapping(componentTemplateParam.getValue(), teamParam.getValue(), type);                                                     
    }

    @GET
    @Path("/propSheetDef")
    @Produces(MediaType.APPLICATION_JSON)

    @Summary("Get information about the property definitions for the component template")
    public JSONArray getComponentTemplatePropDefs(@Required @Description("Name or ID of the component template") @QueryParam("componentTemplate") ComponentTemplateParam componentTemplateParam)
            throws Exception {
        // Unlike the update below, this read makes no explicit permission check in this method.
        ComponentTemplate componentTemplate = componentTemplateParam.getValue();
        PropSheetDef propSheetDef = componentTemplate.getPropSheetDef();
        return getPropSheetDefAPIHelper().getPropDefs(propSheetDef);
    }

    @PUT
    @Path("/propSheetDef")
    @Produces(MediaType.APPLICATION_JSON)

    @Summary("Update a component template prop-def sheet from a JSON file. Replaces the property definitions.")
    @Template("COMPONENT_TEMPLATE_PROP_SHEET_DEF_JSON_TEMPLATE")
    public Response updateComponentTemplatePropDefs(@Required @Description("Name or ID of the component template") @QueryParam("componentTemplate") ComponentTemplateParam componentTemplateParam, String rawJson) throws Exception {
        ComponentTemplate componentTemplate = componentTemplateParam.getValue();
        // The permission check comes before the sheet is read or wrapped, so nothing is updated
        // unless it passes.
        componentTemplate.assertAction("Manage Properties");
        PropSheetDef propSheetDef = componentTemplate.getPropSheetDef();
        PropSheetDefParam propSheetDefParam = new PropSheetDefParam(propSheetDef);
        
        // Passed as true so that the update acts as the replacement the summary describes, not as
        // a merge.
        boolean deleteExtraProps = true;
        // A fixed value, never taken from the request.
        int version = 0;
        
        return getPropSheetDefAPIHelper().updatePropDefs(propSheetDefParam, deleteExtraProps, version, rawJson);

    }
    
    @GET
    @Path("/export")
    @Summary("Export a component template to a json file.")
    @Produces("application/json")
    public Response exportComponentTemplate(@Required @Description("Name or ID of the component template") @QueryParam("componentTemplate") ComponentTemplateParam ctp) throws Exception {
        // Export is keyed by the id of the resolved template, whether the caller gave a name or an
        // ID.
        return (new ComponentTemplateResource()).exportComponentTemplate(ctp.getValue().getId());
    }
    
    @PUT
    @Path("/import")
    @Summary("Import component template from json file.")
    @Produces("application/json")
    public String importComponentTemplate(@Description("Suppport values are UPGRADE_IF_EXISTS, CREATE_NEW_IF_EXISTS, FAIL_IF_DOESNT_EXIST, UPGRADE_IF_EXISTS, USE_EXISTING_IF_EXISTS. Default is UPGRADE_IF_EXISTS.") @QueryParam("processUpgradeType") ProcessResource.ProcessUpgradeType processUpgradeType, 
                                          @Required @Description("create or update.") @QueryParam("disposition") String disposition,
                                          String info) throws Exception {
        // When the query parameter is absent, the upgrade type defaults to UPGRADE_IF_EXISTS.
        if (processUpgradeType == null) {
            processUpgradeType = ProcessResource.ProcessUpgradeType.UPGRADE_IF_EXISTS;
        }
        
        boolean isUpgrade = true;
        // The match ignores case, so "Create" gives isUpgrade false and "UPDATE" gives true. Any
        // other value, such as "replace", throws before anything is imported.
        if (disposition.equalsIgnoreCase("create")) {
            isUpgrade = false;
        }
        else if (disposition.equalsIgnoreCase("update")) {
            isUpgrade = true;
        }
        else {
            throw new TranslatableException("Disposition must be either create or update.");
        }
        
        // toString(4) pretty-prints the returned JSON with an indent of four spaces.
        return new ComponentTemplateResource().importComponentTemplate(info, isUpgrade, processUpgradeType).toString(4);
    }

    private ComponentTemplateFactory getComponentTemplateFactory() {
        // Looked up on every call rather than cached.
        return FactoryLookup.getComponentTemplateFactory();
    }

    private PropSheetDefAPIHelper getPropSheetDefAPIHelper() {
        return PropSheetDefAPIHelper.getInstance();  
    }

}
