/*
 * Serves the application template commands of the command-line REST API under
 * /applicationTemplate: reading one template or all of them as JSON, reading and replacing a
 * template's property definitions, and creating, updating and deleting templates. A template named
 * in a query parameter reaches each method through ApplicationTemplateParam. The real work is
 * handed to ApplicationTemplateResource, ApplicationTemplateCLIHelper, PropSheetDefAPIHelper or
 * the template factory. The create and update paths first rewrite the submitted JSON, replacing a
 * notification scheme name with that scheme's ID. The static JSON objects are sample request
 * bodies that the @Template annotations name by string.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.web.param.PropSheetDefParam;
import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplateFactory;
import com.torrotix.ds.subsys.notification.domain.NotificationFactory;
import com.torrotix.ds.subsys.notification.domain.NotificationScheme;
import com.torrotix.ds.web.param.deploy.ApplicationTemplateParam;
import com.torrotix.ds.web.rest.config.ApplicationTemplateResource;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;

import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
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

@Path("/applicationTemplate")
@Summary("Resources for working with application templates.")
public class ApplicationTemplateCLIResource {
    
    public static final JSONObject CREATE_APPLICATION_TEMPLATE_JSON_TEMPLATE;
    public static final JSONArray APPLICATION_TEMPLATE_PROP_SHEET_DEF_JSON_TEMPLATE;
    public static final JSONObject TEAMMAPPINGS_TEMPLATE;
    public static final JSONObject TAGREQUIREMENTS_TEMPLATE;
    
    static {
        // JSONObject.put declares the checked JSONException, so the whole block is wrapped;
        // rethrowing it unchecked from a static initializer surfaces as
        // ExceptionInInitializerError and leaves the class unusable.
        try {
            TEAMMAPPINGS_TEMPLATE = new JSONObject()
                    .put("teamId", "ID of a team, either this field or teamLabel are needed to specify a team")
                    .put("teamLabel", 
                            "Name of the team to map the environment to, either this field or teamId are needed to specify a team")
                    .put("resourceRoleId", 
                            "Id of Resource Type to apply to this team mapping (optional, can specify either this or resourceRoleLabel")
                    .put("resourceRoleLabel", "Name of Resource Type to apply to this team mapping (optional, can specify either this"
                            + " or resourceRoleId");
            TAGREQUIREMENTS_TEMPLATE = new JSONObject()
                    .put("name", "Name of the Component tag")
                    .put("type", "GREATER_THAN, LESS_THAN, or EQUALS")
                    .put("number", "Number of components for the tag");
            // The teamMappings and tagRequirements arrays pair the nested sample object with a
            // plain string marking the array as optional; this is display text, and nothing in
            // this class validates input against it.
            CREATE_APPLICATION_TEMPLATE_JSON_TEMPLATE = new JSONObject()
                    .put("name", "Application template name")
                    .put("description", "Application template description (Optional)")
                    .put("teamMappings", 
                            new JSONArray()
                            .put(TEAMMAPPINGS_TEMPLATE)
                            .put(" (Optional)"))
                    .put("notificationScheme", "Notification scheme (Optional)")
                    .put("enforceCompleteSnapshots", "Specify true to require an explicit version for each component")
                    .put("useWizard", "Specify true to use the Deployment Wizard when submitting application process request (default: false)")
                    .put("onlyChangedVersions", "If true, the 'Only Deploy Changed Versions' deployment option will be checked by default" +
                            " (default: true)")
                    .put("tagRequirements", 
                            new JSONArray()
                            .put(TAGREQUIREMENTS_TEMPLATE)
                            .put(" (Optional)"));
            // Reuses the helper's sample array instead of building a new one; the PUT propSheetDef
            // endpoint names this field in its @Template annotation.
            APPLICATION_TEMPLATE_PROP_SHEET_DEF_JSON_TEMPLATE = 
                    PropSheetDefAPIHelper.PROP_SHEET_DEF_JSON_ARRAY_TEMPLATE;
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
    
    public ApplicationTemplateCLIResource() {
    }
    
    /**
     * Returns a new instance on every call; the class holds no instance state, so any instance
     * behaves the same.
     */
    public static ApplicationTemplateCLIResource getInstance() {
        return new ApplicationTemplateCLIResource();
    }
    
    protected ApplicationTemplateResource getApplicationTemplateResource() {
        return ApplicationTemplateResource.getInstance();
    }
    
    @GET
    @Path("/info")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get information about an application template")
    @Description("This command returns a JSON representation of an application template")
    public JSONObject getApplicationTemplate(@QueryParam("applicationTemplate") @Required
            @Description("Name or ID of the application template") ApplicationTemplateParam applicationTemplateParam) 
                    throws Exception {
        // The template comes straight from the param, which the @Description says accepts either a
        // name or an ID.
        ApplicationTemplate applicationTemplate = applicationTemplateParam.getValue();
        // BASIC and EXTENDED are both passed, so this single-template view asks for more than the
        // list endpoint below, which uses BASIC alone.
        return ApplicationTemplateResource.getInstance()
                .toJSON(applicationTemplate, JSONOutputType.BASIC, JSONOutputType.EXTENDED);
    }
    
    @GET
    @Path("/propSheetDef")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get information about the property definitions for the application template")
    public JSONArray getApplicationTemplatePropDefs(@QueryParam("applicationTemplate") @Required
            @Description("Name or ID of the application template") ApplicationTemplateParam applicationTemplateParam) 
                    throws Exception {
        ApplicationTemplate applicationTemplate = applicationTemplateParam.getValue();
        
        PropSheetDef propSheetDef = applicationTemplate.getPropSheetDef();
        
        return getPropSheetDefAPIHelper().getPropDefs(propSheetDef);
    }
    
    @PUT
    @Path("/propSheetDef")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Update an application template prop sheet def from a JSON file.")
    @Template("APPLICATION_TEMPLATE_PROP_SHEET_DEF_JSON_TEMPLATE")

    public Response updateApplicationTemplatePropDefs(@QueryParam("applicationTemplate") @Required @Description(
    		"Name or ID of the application template") ApplicationTemplateParam applicationTemplateParam, String input) throws Exception {
        
        ApplicationTemplate applicationTemplate = applicationTemplateParam.getValue();
        // Runs before the prop sheet is read or the helper is called, so if the check throws,
        // nothing has been changed.
        applicationTemplate.assertAction("Manage Properties");
        
        PropSheetDef propSheetDef = applicationTemplate.getPropSheetDef();
        PropSheetDefParam propSheetDefParam = new PropSheetDefParam(propSheetDef);
        // Fixed arguments for the helper: true for deleteExtraProps and 0 for version; the CLI
        // call offers no way to set either one.
        boolean deleteExtraProps = true;
        int version = 0;
        
        return getPropSheetDefAPIHelper().updatePropDefs(propSheetDefParam, deleteExtraProps, version, input);
    }
    
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get information about all application templates on the server")
    @Description("This command returns a JSON representation of all application templates.")
    public JSONArray getApplicationTemplates() throws Exception {
        // Loads every template in one call; each is then serialised with BASIC output only.
        List<ApplicationTemplate> allApplicationTemplates = 
                getApplicationTemplateFactory().getAllApplicationTemplates();
        return ApplicationTemplateResource.getInstance()
                .toJSON(allApplicationTemplates, new JSONOutputFormatter[] {JSONOutputType.BASIC});
    }
    
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Create an application template from a JSON file")
    @Template("CREATE_APPLICATION_TEMPLATE_JSON_TEMPLATE")
    public JSONObject createApplicationTemplate(String input) throws Exception {
        // A malformed body throws JSONException from this constructor before any lookup happens.
        JSONObject submittedJson = new JSONObject(input);
        String notificationSchemeName = JSONUtilities.getStringFromJsonObject(submittedJson, "notificationScheme");
        // Only a non-empty name is translated; when the key is missing or empty the JSON goes on
        // as it was. For example, a body with notificationScheme set to Nightly becomes one with
        // notificationSchemeId set to that scheme's ID and no notificationScheme key.
        if (!StringUtils.isEmpty(notificationSchemeName)) {
            NotificationScheme notificationScheme = getNotificationFactory()
                    .getNotificationSchemeForName(notificationSchemeName);
            if (notificationScheme == null) {
                // An unknown scheme name ends the request here, before anything is saved.
                throw new TranslatableException("Notification scheme not found: %s", notificationSchemeName);
            }
            submittedJson.remove("notificationScheme");
            submittedJson.put("notificationSchemeId", notificationScheme.getId());
        }
        // The rewritten object is serialised back to a string because save takes the raw body
        // text.
        return ApplicationTemplateResource.getInstance().save(submittedJson.toString());
    }
    
    @PUT
    @Path("/update")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Update an application template")
    @Template("CREATE_APPLICATION_TEMPLATE_JSON_TEMPLATE")
    public JSONObject updateApplicationTemplate(
            @QueryParam("applicationTemplate") @Required @Description("The name or ID of an existing application template") 
                    ApplicationTemplateParam applicationTemplateParam, 
            String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        ApplicationTemplate applicationTemplate = applicationTemplateParam.getValue();
        // Same name-to-ID translation as in create, plus the extra empty-value branch below.
        String notificationSchemeName = JSONUtilities.getStringFromJsonObject(submittedJson, "notificationScheme");
        if (!StringUtils.isEmpty(notificationSchemeName)) {
            NotificationScheme notificationScheme = getNotificationFactory()
                    .getNotificationSchemeForName(notificationSchemeName);
            if (notificationScheme == null) {
                throw new TranslatableException("Notification scheme not found: %s", notificationSchemeName);
            }
            submittedJson.remove("notificationScheme");
            submittedJson.put("notificationSchemeId", notificationScheme.getId());
        } else if (notificationSchemeName != null) {
            submittedJson.remove("notificationScheme");
            submittedJson.put("notificationSchemeId", "");
        }
        
        // Ties the save to the template named in the query parameter; because it is put last, it
        // replaces any existingId the body carried.
        submittedJson.put("existingId", applicationTemplate.getId());

        // Updates go through ApplicationTemplateCLIHelper, while create goes through
        // ApplicationTemplateResource.save.
        return ApplicationTemplateCLIHelper.getInstance().saveApplicationTemplate(submittedJson.toString());
    }
    
    @DELETE
    @Path("/deleteApplicationTemplate")
    @Summary("Delete an application template")
    public void deleteApplicationTemplate(
            @QueryParam("applicationTemplate") @Required @Description("Name or ID of the application") 
                    ApplicationTemplateParam applicationTemplateParam) {
        ApplicationTemplate applicationTemplate = applicationTemplateParam.getValue();
        // The method returns void, so under JAX-RS a successful delete answers with no response
        // body.
        getApplicationTemplateFactory().delete(applicationTemplate);
    }
    
    /**
     * Looked up on every call rather than cached in fields.
     */
    private ApplicationTemplateFactory getApplicationTemplateFactory() {
        return FactoryLookup.getApplicationTemplateFactory();
    }
    
    private NotificationFactory getNotificationFactory() {
        return FactoryLookup.getNotificationFactory();
    }
    
    private PropSheetDefAPIHelper getPropSheetDefAPIHelper() {
        return PropSheetDefAPIHelper.getInstance();
    }
}
