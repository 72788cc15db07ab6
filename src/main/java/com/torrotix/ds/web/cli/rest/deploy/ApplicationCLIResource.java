/*
 * Exposes application operations to a command-line client as JAX-RS endpoints under /application:
 * reading an application and its components, environments, snapshots, properties and tags;
 * creating, deleting, importing and exporting applications; mapping teams; and managing webhooks.
 * Each endpoint turns query, path or body input into domain objects, mostly through a param
 * object's getValue. It then hands the work to a shared resource helper or to a factory from
 * FactoryLookup, and returns that helper's JSON or response. Static JSON templates, built once
 * when the class loads, describe the request bodies that the PUT endpoints accept, and @Template
 * refers to them by field name. Besides the injected UriInfo the class keeps no request state, so
 * each call stands alone.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.property.web.rest.PropValueResource;
import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.SnapshotFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.notification.domain.NotificationFactory;
import com.torrotix.ds.subsys.notification.domain.NotificationScheme;
import com.torrotix.ds.subsys.webhooks.domain.ApplicationWebhook;
import com.torrotix.ds.subsys.webhooks.domain.WebhookTemplate;
import com.torrotix.ds.web.cli.CLIUtilities;
import com.torrotix.ds.web.param.deploy.ApplicationParam;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.deploy.EnvironmentParam;
import com.torrotix.ds.web.param.webhooks.ApplicationWebhookParam;
import com.torrotix.ds.web.param.webhooks.WebhookTemplateParam;
import com.torrotix.ds.web.rest.config.ApplicationResource;
import com.torrotix.ds.web.rest.config.ComponentResource;
import com.torrotix.ds.web.rest.config.EnvironmentResource;
import com.torrotix.ds.web.rest.config.SnapshotResource;
import com.torrotix.ds.web.rest.process.ProcessResource;
import com.torrotix.ds.web.rest.resource.ResourceTemplateResource;
import com.torrotix.ds.web.rest.tag.TagResource;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;
import com.torrotix.security.rest.team.TeamParam;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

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
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Thin REST layer for CLI calls. Methods do little logic of their own; they resolve params, check
 * the few rules noted below and delegate, so changes to behaviour usually belong in the delegated
 * resource or factory.
 */
@Path("/application")
@Summary("Resources for working with applications, including manipulating the components and environments that are "
        + "associated with applications.")
public class ApplicationCLIResource {

    //@formatter:off
    public final static JSONObject APPLICATION_JSON_TEMPLATE;
    public final static JSONObject TEMPLATED_APPLICATION_JSON_TEMPLATE;
    public final static JSONObject SET_APPLICATION_PROP_JSON_TEMPLATE;
    public final static JSONObject TEAMMAPPINGS_TEMPLATE;
    public final static JSONObject TEMPLATED_APPLICATION__PROPERTIES_TEMPLATE;

    private final static Set<WebhookTemplate.EventType> VALID_WEBHOOK_EVENTS = new HashSet<>();
    static {
        VALID_WEBHOOK_EVENTS.add(WebhookTemplate.EventType.PROCESS_FAILURE);
        VALID_WEBHOOK_EVENTS.add(WebhookTemplate.EventType.PROCESS_SUCCESS);
        VALID_WEBHOOK_EVENTS.add(WebhookTemplate.EventType.APPROVAL_COMPLETED);
        VALID_WEBHOOK_EVENTS.add(WebhookTemplate.EventType.APPROVAL_FAILED);
        VALID_WEBHOOK_EVENTS.add(WebhookTemplate.EventType.EXTERNAL_APPROVAL_COMPLETED);
        VALID_WEBHOOK_EVENTS.add(WebhookTemplate.EventType.EXTERNAL_APPROVAL_FAILED);
        VALID_WEBHOOK_EVENTS.add(WebhookTemplate.EventType.PROCESS_STARTED);
        VALID_WEBHOOK_EVENTS.add(WebhookTemplate.EventType.SCHEDULED_PROCESS_NOT_STARTED);
    }

    static {
        // Every public static final template must be definitely assigned in this block. The
        // Jettison put calls declare the checked JSONException, hence the surrounding try.
        try {
            // Built first because both application templates below embed it in their teamMappings
            // array. Java forbids reading a static final field by simple name before this block
            // assigns it, so the order of these assignments is fixed.
            TEAMMAPPINGS_TEMPLATE = new JSONObject()
                    .put("teamId", "ID of a team, either this field or teamLabel are needed to specify a team")
                    .put("teamLabel", "Name of the team to map the environment to, either " +
                            "this field or teamId are needed to specify a team")
                    .put("resourceRoleId", "Id of Resource Type to apply to this team mapping (optional, can specify "
                            + "either this or resourceRoleLabel")
                    .put("resourceRoleLabel", "Name of Resource Type to apply to this team mapping (optional, can " +
                            "specify either this or resourceRoleId");

            // Assigned before TEMPLATED_APPLICATION_JSON_TEMPLATE, which nests it as the single
            // example element of templateProperties.
            TEMPLATED_APPLICATION__PROPERTIES_TEMPLATE = new JSONObject()
                    .put("name", "The name of the property defined on the template. " +
                            "Required properties must be included here")
                    .put("value", "Value of the property to set on the new application");

            // Body shape for createApplication. The notificationScheme entry is a name, which
            // createApplication turns into notificationSchemeId before saving.
            APPLICATION_JSON_TEMPLATE = new JSONObject()
                .put("name", "Application name or ID")
                .put("description", "Description")
                .put("notificationScheme", "Notification scheme")
                .put("enforceCompleteSnapshots", "Specify true to require an explicit version for each component")
                .put("useWizard", "Specify true to use the Deployment Wizard when submitting application process request (default: false)")
                .put("onlyChangedVersions", "If true, the 'Only Deploy Changed Versions' deployment option will be "
                    + "checked by default (default: true)")
                .put("teamMappings", new JSONArray().put(TEAMMAPPINGS_TEMPLATE));


          // Body shape for createApplicationFromTemplate. It adds the template identity fields,
          // existing component IDs and a templateProperties array of name/value pairs, all of
          // which generateApplicationFromTemplateJSON reads.
          TEMPLATED_APPLICATION_JSON_TEMPLATE = new JSONObject()
                .put("name", "Application name or ID")
                .put("description", "Description")
                .put("notificationScheme", "Notification scheme")
                .put("enforceCompleteSnapshots", "Specify true to require an explicit version for each component")
                .put("templateName", "The name of the template to use. If you are using an application template, either this field or templateId are required.")
                .put("templateId", "The ID of the template to use. If you are using an application template, either this field or templateName are required.")
                .put("templateVersion", "The version of the template to use. This field is required if you are using an application template.")
                .put("existingComponentIds", "The list of existing Component IDs to attach the application.")
                .put("teamMappings", new JSONArray().put(TEAMMAPPINGS_TEMPLATE))
                .put("templateProperties", new JSONArray().put(TEMPLATED_APPLICATION__PROPERTIES_TEMPLATE));

            // Body shape for setApplicationProperty. Only application and name are enforced there
            // by checkRequiredJsonProperties; the others are marked optional in their
            // descriptions.
            SET_APPLICATION_PROP_JSON_TEMPLATE = new JSONObject()
                    .put("application", "Name or ID of the application")
                    .put("name", "Property name")
                    .put("value", "Property value (optional)")
                    .put("label", "The label of the property (optional)")
                    .put("description", "The description of the property (optional)")
                    .put("isSecure", "Whether the property is secure; " +
                            "the default is the current state of the property, or false if the property is not yet " +
                            "specified (optional)");
        }
        catch (JSONException e) {
            // A JSONException here is rethrown unchecked, so a bad template stops the class from
            // initialising instead of leaving a final field unassigned.
            throw new RuntimeException(e);
        }
    }
    //@formatter:on

    @Context
    UriInfo uriInfo;

    public static ApplicationCLIResource getInstance() {
        return new ApplicationCLIResource();
    }

    @GET
    @Path("/info")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get information about an application")
    @Description("This command returns a JSON representation of an application.")
    public JSONObject getApplication(
            @Required
            @Description("Name or ID of the application")
            @QueryParam("application")
                final ApplicationParam applicationParam)
            throws Exception {

        // getValue hands back the Application the query parameter resolved to. Both BASIC and
        // EXTENDED output types are requested from the shared serializer.
        Application application = applicationParam.getValue();
        return ApplicationResource.getInstance()
                .toJSON(application, JSONOutputType.BASIC, JSONOutputType.EXTENDED);
    }

    @GET
    @Path("/componentsInApplication")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get all components in an application")
    public JSONArray getComponentsInApplication(
            @Required
            @Description("Name or ID of the application")
            @QueryParam("application")
                final ApplicationParam applicationParam)
            throws Exception {

        Application application = applicationParam.getValue();
        // The component list is fetched with the argument true and serialized with BASIC output
        // only.
        return ComponentResource.getInstance()
                .toJSON(application.getComponentList(true), JSONOutputType.BASIC);
    }

    @GET
    @Path("/blueprintsInApplication")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get all blueprints in an application")
    public JSONArray getBlueprintsInApplication(
            @Required
            @Description("Name or ID of the application")
            @QueryParam("application")
                final ApplicationParam applicationParam)
            throws Exception {

        // The unresolved param is passed straight to a new ApplicationResource, which resolves it
        // and builds the blueprint array itself.
        return new ApplicationResource().getApplicationBlueprints(applicationParam);
    }

    @GET
    @Path("/environmentsInApplication")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get information about all environments in an application")
    public JSONArray getEnvironmentsInApplication(
            @Required
            @Description("Name or ID of the application")
            @QueryParam("application")
                final ApplicationParam applicationParam)
            throws Exception {

        Application application = applicationParam.getValue();
        List<Environment> envs = new ArrayList<Environment>();
        envs = application.getEnvironmentList();
        // The whole environment list returned by the application is serialized with the default
        // toJSON overload, which takes no output type.
        return EnvironmentResource.getInstance().toJSON(envs);
    }

    @GET
    @Path("/snapshotsInApplication")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get information about snapshots in an application")
    @Description("Snapshots are listed from most recent to least recent.")
    public JSONArray getSnapshotsInApplication(
            @Required
            @Description("Name or ID of the application")
            @QueryParam("application")
                final ApplicationParam applicationParam,

            @Description("Cap the number of results. Any value less than 1 returns all results.")
            @QueryParam("maxResults")
                final int maxResults)
            throws Exception {

        Application application = applicationParam.getValue();
        // maxResults is a primitive int, so when the query parameter is absent JAX-RS supplies 0.
        // By the parameter's description a value below 1 means no cap; for example, maxResults=5
        // returns at most five snapshots, while omitting it returns all of them.
        List<Snapshot> snapshots = getSnapshotFactory().getSnapshotsInApplication(application, maxResults);
        return SnapshotResource.getInstance().toJSON(snapshots, JSONOutputType.BASIC);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get information about all applications on the server")
    @Description("This command returns a JSON representation of all applications.")
    public JSONArray getApplications()
            throws Exception {
        // Every application the factory returns is serialized in BASIC form into one array.
        List<Application> allApplications = getApplicationFactory().getAllApplications();
        return ApplicationResource.getInstance().toJSON(allApplications, JSONOutputType.BASIC);
    }

    @PUT
    @Path("/create")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Create an application from a JSON file")
    @Template("APPLICATION_JSON_TEMPLATE")
    public JSONObject createApplication(String input)
            throws Exception {

        // transform input of notification scheme name to Id.
        JSONObject submittedJson = new JSONObject(input);
        // The body carries a scheme name, while saveApplication is given a notificationSchemeId
        // instead.
        String notificationSchemeName = JSONUtilities.getStringFromJsonObject(submittedJson, "notificationScheme");

        NotificationScheme notificationScheme = getNotificationFactory().getNotificationSchemeForName(
            notificationSchemeName);
        // The name key is removed whether or not the lookup found a scheme, so saveApplication
        // never receives the name form.
        submittedJson.remove("notificationScheme");

        // When no scheme matches, no notificationSchemeId key is added at all. For example,
        // {"name":"A","notificationScheme":"S"} becomes {"name":"A","notificationSchemeId":<id of
        // S>} if S exists, and {"name":"A"} if it does not.
        if (notificationScheme != null) {
            submittedJson.put("notificationSchemeId", notificationScheme.getId());
        }
        return ApplicationResource.getInstance().saveApplication(submittedJson.toString());
    }

    @PUT
    @Path("/createApplicationFromTemplate")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Create an application with components from a JSON file")
    @Template("TEMPLATED_APPLICATION_JSON_TEMPLATE")
    public JSONObject createApplicationFromTemplate(String input)
            throws Exception {

        JSONObject submittedJson = new JSONObject(input);
        // The flat CLI body is reshaped into the nested application/components/environments
        // structure that createApplicationFromWizard is given.
        JSONObject completeApplicationJSON = generateApplicationFromTemplateJSON(submittedJson);
        return ApplicationResource.getInstance().createApplicationFromWizard(completeApplicationJSON.toString());
    }

    @PUT
    @Path("/addComponentToApp")
    @Summary("Add a component to an application.")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject addComponentToApplication(
            @Required
            @Description("Name of the component")
            @QueryParam("component")
                final ComponentParam componentParam,

            @Required
            @Description("Name of the application")
            @QueryParam("application")
                final ApplicationParam applicationParam)
            throws Exception {

        Component component = componentParam.getValue();
        // A single component is wrapped in the body shape the shared method takes,
        // {"components":[<component id>]}, so one endpoint serves both single and batch adds.
        JSONObject componentJson = new JSONObject().put("components", new JSONArray().put(component.getId()));
        return ApplicationResource.getInstance().addComponentsToApplication(applicationParam, componentJson.toString());
    }

    @GET
    @Path("/getProperties")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get all application properties and their values.")
    public JSONArray getApplicationProperties(
            @Required
            @Description("Name or ID of the application")
            @QueryParam("application")
                final ApplicationParam applicationParam)
            throws Exception {

        // The returned array covers every entry in the application's own property sheet.
        Application application = applicationParam.getValue();
        PropSheet propSheet = application.getPropSheet();
        // Each PropValue in the sheet's list becomes one element of the output array.
        List<PropValue> propValues = propSheet.getPropValueList();
        return PropValueResource.getInstance().toJSON(propValues);
    }

    @GET
    @Path("/getProperty")
    @Summary("Get the value of a custom property on a application")
    @Produces(MediaType.TEXT_PLAIN)
    public String getApplicationProperty(
            @Required
            @Description("Name or ID of the application")
            @QueryParam("application") ApplicationParam applicationParam,

            @Required
            @Description("Name of the property")
            @QueryParam("name")
            String propertyName)
            throws Exception {

        Application application = applicationParam.getValue();
        // Looked up by name on the application's own sheet only; the template sheet is not
        // consulted here.
        PropValue propValue = application.getPropSheet().getPropValueObject(propertyName);

        // An unknown property name yields a 404 whose plain-text body names the property, rather
        // than an empty 200 response.
        if (propValue == null) {
            throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND)
                    .entity("Property, '" + propertyName + "', not found").build());
        }

        // The endpoint produces text/plain, so the value is returned as a bare string from
        // getSafeValue, not as JSON.
        return propValue.getSafeValue();
    }

    @PUT
    @Path("/propValue")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Set a property on an application")
    @Template("SET_APPLICATION_PROP_JSON_TEMPLATE")
    public JSONObject setApplicationProperty(String input)
            throws Exception {

        // The input is checked before parsing so that an empty body fails in the CLI helper rather
        // than in the JSONObject constructor.
        CLIUtilities.assertNonEmptyInput(input);

        // transform input to JSONObject before passing into resources
        final JSONObject inputJson = new JSONObject(input);
        // application and name must both be present before any lookup; every other field in the
        // template is optional.
        CLIUtilities.checkRequiredJsonProperties(inputJson, "application", "name");

        final String applicationString = JSONUtilities.getStringFromJsonObject(inputJson, "application");
        // The application comes from the JSON body rather than a query parameter, so the param is
        // built by hand from the string.
        final ApplicationParam applicationParam = new ApplicationParam(applicationString);
        Application application = applicationParam.getValue();
        PropSheet propSheet = application.getPropSheet();
        // Both the application's sheet and its template's sheet go to the helper, which sets the
        // value from the remaining JSON fields and returns the resulting PropValue.
        PropSheet templatePropSheet = application.getTemplatePropSheet();
        PropValue pv = CLIUtilities.setPropValueFromJson(propSheet, templatePropSheet, inputJson);
        return PropValueResource.getInstance().toJSON(pv, JSONOutputType.BASIC);
    }

    @PUT
    @Path("/teams")
    @Summary("Add an application to a team")
    public void addApplicationToTeam(
            @Required
            @Description("Name or ID of the application")
            @QueryParam("application")
                final ApplicationParam applicationParam,

            @Required
            @Description("Name or ID of the team")
            @QueryParam("team")
                final TeamParam teamParam,

            @Description("Name of the type to use. Leave blank if you are using the type \"Standard Application\".")
            @QueryParam("type")
            String typeName) {

        // Unlike the tag endpoints, team changes first check the Manage Teams action on the
        // application before the mapping is touched.
        Application application = applicationParam.getValue();
        application.assertAction("Manage Teams");
        // typeName may be null when the type query parameter is left out; it is passed through
        // unchanged.
        SecuritySchemaHelper.getInstance().addTeamMapping(
                application, teamParam.getValue(), typeName);
    }

    @DELETE
    @Path("/teams")
    @Summary("Remove an application from a team")
    public void removeApplicationFromTeam(
            @Required
            @Description("Name or ID of the application.")
            @QueryParam("application")
                final ApplicationParam applicationParam,

            @Required
            @Description("Name or ID of the team.")
            @QueryParam("team")
                final TeamParam teamParam,

            @Description("Name of the security type to use; the default is Standard Application.")
            @QueryParam("type")
            String typeName) {

        Application application = applicationParam.getValue();
        // The same Manage Teams check as when adding a team is made before the mapping is removed.
        application.assertAction("Manage Teams");
        SecuritySchemaHelper.getInstance().removeTeamMapping(
                application, teamParam.getValue(), typeName);
    }

    @PUT
    @Path("/tag")
    @Summary("Add a tag to an application")
    public void addTagToApplication(
            @Required
            @Description("Name or ID of the application")
            @QueryParam("application")
                final ApplicationParam applicationParam,

            @Required
            @Description("Name of the tag")
            @QueryParam("tag")
                final String tagName,

            @Description("Hex representation of the color for the tag, such as FF0000. This parameter is used only if "
                    + "the tag is being created.")
            @QueryParam("color")
            String color,

            @Description("Description of the tag. This parameter is used only if the tag is being created.")
            @QueryParam("description")
            String description) {

        Application application = applicationParam.getValue();
        // Tags are looked up by name within the Application tag type, so the same name can exist
        // separately for other tagged types.
        Tag tag = getTagFactory().getTagForName(Application.class, tagName);
        // The description default only matters when a new tag is created below; an existing tag
        // keeps its own.
        if (description == null) {
            description = "";
        }
        // Valid tag colours are 6-digit hex values
        if (color == null || !color.matches("^[a-fA-F0-9]{6}$")) {
            // Any colour that is not exactly six hex digits falls back to white. For example,
            // "ff0000" is kept, while "#FF0000" (seven characters) or "F00" becomes "FFFFFF". The
            // stored colour later gets a leading "#".
            color = "FFFFFF";
        }
        // A tag is created only when none with this name exists, so the color and description
        // parameters never change an existing tag.
        if (tag == null) {
            tag = getTagFactory().createTag(Application.class, tagName, "#" + color, description);
        }
        // The found or newly created tag is attached to the application.
        application.addTag(tag);
    }

    @DELETE
    @Path("/tag")
    @Summary("Remove a tag from an application")
    public void removeTagFromApplication(
            @Required
            @Description("Name or ID of the application")
            @QueryParam("application")
                final ApplicationParam applicationParam,

            @Required
            @Description("Name of the tag")
            @QueryParam("tag")
                final String tagName) {

        Application application = applicationParam.getValue();
        // The name is resolved within the Application tag type before removal, the same way the
        // add endpoint looks it up.
        Tag tag = getTagFactory().getTagForName(Application.class, tagName);
        application.removeTag(tag);
    }

    @GET
    @Path("/tag")
    @Summary("List all tags on an application")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getTagsOnApplication(
            @Required
            @Description("Name or ID of the application")
            @QueryParam("application")
                final ApplicationParam applicationParam)
            throws Exception {

        Application application = applicationParam.getValue();
        // Every tag on the application is serialized in BASIC form.
        return new TagResource().toJSON(application.getTags(), JSONOutputType.BASIC);
    }

    @DELETE
    @Path("/deleteApplication")
    @Summary("Delete an application")
    public void deleteApplication(
            @Required
            @Description("Name or ID of the application")
            @QueryParam("application")
                final ApplicationParam applicationParam) {

        Application application = applicationParam.getValue();
        // The application is deleted through its factory; no action check is made in this method
        // itself.
        getApplicationFactory().deleteApplication(application);
    }


    @GET
    @Path("/export")
    @Summary("Export an application to a json file.")
    @Produces(MediaType.APPLICATION_JSON)
    public javax.ws.rs.core.Response exportApplication(
        @Required
        @Description("Name or ID of the application")
        @QueryParam("application")
            final ApplicationParam applicationParam)

        throws Exception {

        // The Response built by ApplicationResource is returned unchanged, so headers and body
        // come from there.
        return new ApplicationResource().exportApplication(applicationParam);
    }

    @POST
    @Path("/{application}/webhooks")
    @Summary("Add a webhook to an application")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject addWebhookToApplication(
            @Required
            @Description("Id or name of application")
            @PathParam("application")
            final ApplicationParam applicationParam,

            @Required
            @Description("Id or name of webhook template")
            @QueryParam("webhookTemplate")
            final WebhookTemplateParam webhookTemplateParam,

            @Required
            @Description("Url for the webhook")
            @QueryParam("url")
            final String urlString,

            @Required
            @Description("Id of environment to add the webhook to. " +
                    "This can be repeated for multiple environments.")
            @QueryParam("environment")
            final List<EnvironmentParam> environments)
            throws JSONException {

        // The URL is parsed before any lookup, so a malformed URL fails with a translatable
        // message before the database or permissions are touched.
        URL url;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            throw new TranslatableException("Malformed URL: %s", urlString);
        }

        WebhookTemplate webhookTemplate = webhookTemplateParam.getValue();

        Application application = applicationParam.getValue();

        // Collecting into a Set collapses repeated environment parameters. When the parameter is
        // absent JAX-RS supplies an empty list, which leads to the error below.
        Set<Environment> envSet = environments.stream()
                .map(AbstractParam::getValue)
                .collect(Collectors.toSet());

        // At least one environment is mandatory when creating a webhook, unlike on update, where
        // an empty list means the environments are not given.
        if (envSet.isEmpty()) {
            throw new TranslatableException("An application webhook must specify one or more environments.");
        }

        // Both actions are asserted; a caller lacking either one is stopped before the existence
        // check or the insert.
        application.assertAction("Edit Basic Settings");
        application.assertAction("Manage Webhooks");

        // Uniqueness is judged on URL, template and application only; the environment set is not
        // part of the check. A match yields 409 CONFLICT instead of a second webhook.
        if (!FactoryLookup.getApplicationWebhookFactory().exists(url, webhookTemplate, application)) {
            ApplicationWebhook webhook = FactoryLookup.getApplicationWebhookFactory()
                    .createApplicationWebhook(url, webhookTemplate, application, envSet);

            // The response JSON is built from the newly created webhook.
            return ApplicationResource.getInstance().getWebhookJSON(webhook);
        } else {
            throw new WebApplicationException(
                    TranslateUtil.getInstance().getValue("Webhook already exists."), Response.Status.CONFLICT);
        }
    }

    @PUT
    @Path("/{application}/webhooks/{webhook}")
    @Summary("Update an application webhook")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject updateWebhookForApplication(
            @Required
            @Description("Id or name of application")
            @PathParam("application")
            final ApplicationParam applicationParam,

            @Required
            @Description("Id of webhook")
            @PathParam("webhook")
            final ApplicationWebhookParam applicationWebhookParam,

            @Description("Id or name of webhook template")
            @QueryParam("webhookTemplate")
            final WebhookTemplateParam webhookTemplateParam,

            @Description("Url for the webhook")
            @QueryParam("url")
            final String urlString,

            @Description("Id of environment to add the webhook to. " +
                    "This can be repeated for multiple environments.")
            @QueryParam("environment")
            final List<EnvironmentParam> environments)
            throws JSONException {

        // Every update field is optional, so url stays null when not supplied and is handed to the
        // save call as null.
        URL url = null;
        if (urlString != null) {
            try {
                url = new URL(urlString);
            } catch (MalformedURLException e) {
                throw new TranslatableException("Malformed URL: %s", urlString);
            }
        }

        ApplicationWebhook webhook = applicationWebhookParam.getValue();

        WebhookTemplate webhookTemplate = null;
        // The template is resolved only when the parameter was given; otherwise it stays null.
        if (webhookTemplateParam != null) {
            webhookTemplate = webhookTemplateParam.getValue();
        }

        Application application = applicationParam.getValue();

        // Objects.equals guards the ownership check against null IDs. A webhook ID that belongs to
        // another application is rejected even if the caller has rights there.
        if (!Objects.equals(webhook.getApplication().getId(),application.getId())) {
            throw new TranslatableException("Webhook does not belong to application %s", application.getName());
        }

        Set<Environment> envSet = environments.stream()
                .map(AbstractParam::getValue)
                .collect(Collectors.toSet());

        // No environment parameters means the environments are not given, so null rather than an
        // empty set is passed to the save call.
        if (envSet.isEmpty()) {
            envSet = null;
        }

        // Permission checks come after ownership and input resolution but before anything is
        // saved.
        application.assertAction("Edit Basic Settings");
        application.assertAction("Manage Webhooks");

        ApplicationWebhook updatedWebhook = FactoryLookup.getApplicationWebhookFactory()
                .saveApplicationWebhook(webhook, url, webhookTemplate, envSet);

        // The JSON returned is built from the webhook that the save call returns.
        return ApplicationResource.getInstance().getWebhookJSON(updatedWebhook);

    }

    @DELETE
    @Path("/{application}/webhooks/{webhook}")
    @Summary("Removes a webhook from a process")
    public void removeWebhookFromApplication(
            @Required
            @Description("Id of application")
            @PathParam("application")
            final ApplicationParam appParam,

            @Required
            @Description("Id of webhook to remove")
            @PathParam("webhook")
            final ApplicationWebhookParam appWebhookParam)
    {
        // The webhook is resolved first so that its owning application's ID can be compared with
        // the one in the path.
        ApplicationWebhook appWebhook = appWebhookParam.getValue();
        UUID appIdFromWebhook = appWebhook.getApplication().getId();
        Application application = appParam.getValue();

        // Deleting a webhook through another application's path is refused, even when the caller
        // has rights on that application.
        if (!appIdFromWebhook.equals(application.getId())) {
            throw new TranslatableException("No Webhook with Id %s belonging to application %s", appWebhook.getId(),
                    application.getName());
        }

        // The same two actions as for adding and updating webhooks are required before deleting.
        application.assertAction("Edit Basic Settings");
        application.assertAction("Manage Webhooks");

        FactoryLookup.getApplicationWebhookFactory().deleteApplicationWebhook(appWebhook);

    }

    @PUT
    @Path("/import")
    @Summary("Import application from json file.")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String importApplication(
            @Description("Suppport values are UPGRADE_IF_EXISTS, CREATE_NEW_IF_EXISTS, FAIL_IF_DOESNT_EXIST, " +
                    "UPGRADE_IF_EXISTS, USE_EXISTING_IF_EXISTS. " +
                    "Default is UPGRADE_IF_EXISTS.")
            @QueryParam("componentUpgradeType")
            ApplicationResource.ComponentUpgradeType compUpgradeType,

            @Description("Suppport values are UPGRADE_IF_EXISTS, CREATE_NEW_IF_EXISTS, FAIL_IF_DOESNT_EXIST, " +
                    "UPGRADE_IF_EXISTS, USE_EXISTING_IF_EXISTS. " +
                    "Default is UPGRADE_IF_EXISTS.")
            @QueryParam("applicationUpgradeType")
            ApplicationResource.ApplicationTemplateUpgradeType appTempUpgradeType,

            @Description("Suppport values are UPGRADE_IF_EXISTS, CREATE_NEW_IF_EXISTS, FAIL_IF_DOESNT_EXIST, " +
                    "UPGRADE_IF_EXISTS, USE_EXISTING_IF_EXISTS. " +
                    "Default is UPGRADE_IF_EXISTS.")
            @QueryParam("processUpgradeType")
            ProcessResource.ProcessUpgradeType processUpgradeType,

            @Description("Suppport values are UPGRADE_IF_EXISTS, CREATE_NEW_IF_EXISTS, FAIL_IF_DOESNT_EXIST, " +
                    "UPGRADE_IF_EXISTS, USE_EXISTING_IF_EXISTS. " +
                    "Default is UPGRADE_IF_EXISTS.")
            @QueryParam("resourceTemplateUpgradeType")
            ResourceTemplateResource.ResourceTemplateUpgradeType resourceTemplateUpgradeType,

            @Description("Whether to import full resource tree or just base resources. true or false. Default false")
            @QueryParam("importFullResourceTrees")
            boolean importFullTrees,

            @Required
            @Description("create or update.")
            @QueryParam("disposition")
                final String disposition,
            String input) throws Exception {

        // Each upgrade type left out of the query defaults to UPGRADE_IF_EXISTS.
        if (compUpgradeType == null) {
            compUpgradeType = ApplicationResource.ComponentUpgradeType.UPGRADE_IF_EXISTS;
        }
        // The component template upgrade type is not a separate parameter; it is mapped by
        // constant name from the component upgrade type. For example, CREATE_NEW_IF_EXISTS maps to
        // ComponentTemplateUpgradeType.CREATE_NEW_IF_EXISTS. valueOf throws
        // IllegalArgumentException if that enum has no constant of the same name.
        ComponentResource.ComponentTemplateUpgradeType compTempUpgradeType =
                ComponentResource.ComponentTemplateUpgradeType.valueOf(compUpgradeType.toString());
        if (appTempUpgradeType == null) {
            appTempUpgradeType = ApplicationResource.ApplicationTemplateUpgradeType.UPGRADE_IF_EXISTS;
        }
        if (processUpgradeType == null) {
            processUpgradeType = ProcessResource.ProcessUpgradeType.UPGRADE_IF_EXISTS;
        }
        if (resourceTemplateUpgradeType == null) {
            resourceTemplateUpgradeType = ResourceTemplateResource.ResourceTemplateUpgradeType.UPGRADE_IF_EXISTS;
        }

        boolean isUpgrade;
        // Matching ignores case, so "Create" or "UPDATE" are accepted; any other value is refused
        // before the import starts.
        if (disposition.equalsIgnoreCase("create")) {
            isUpgrade = false;
        }
        else if (disposition.equalsIgnoreCase("update")) {
            isUpgrade = true;
        }
        else {
            throw new TranslatableException("Disposition must be either create or update.");
        }

        // All resolved types, the upgrade flag and importFullTrees go to one shared import routine
        // together with the raw JSON body.
        return new ApplicationResource()
                .importOrUpgradeApplications(input, compUpgradeType, compTempUpgradeType, appTempUpgradeType,
                processUpgradeType, resourceTemplateUpgradeType, isUpgrade, importFullTrees);
    }

    /**
     * Builds the wizard body
     * {"application":{...},"components":{"existingComponents":[...],"newComponents":[]},"environments":[]}
     * from the flat CLI JSON. Template properties become extra keys on the application object,
     * each under a "template/" prefix. No new components or environments are ever produced here.
     */
    protected JSONObject generateApplicationFromTemplateJSON(JSONObject submittedJson) throws JSONException {
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        String notificationSchemeName = JSONUtilities.getStringFromJsonObject(submittedJson, "notificationScheme");
        String enforceCompleteSnapshots = JSONUtilities.getStringFromJsonObject(submittedJson,
                "enforceCompleteSnapshots");
        String templateName = JSONUtilities.getStringFromJsonObject(submittedJson, "templateName");
        String templateId = JSONUtilities.getStringFromJsonObject(submittedJson, "templateId");
        String templateVersion = JSONUtilities.getStringFromJsonObject(submittedJson, "templateVersion");
        // existingComponentIds, teamMappings and templateProperties are read as arrays; only
        // existingComponentIds gets a default below.
        JSONArray existingComponentIds = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "existingComponentIds");
        JSONArray teamMappings = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "teamMappings");
        JSONArray properties = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "templateProperties");

        // The wizard body always carries an existingComponents array, even when the caller lists
        // no components.
        if (existingComponentIds == null) {
            existingComponentIds = new JSONArray();
        }

        NotificationScheme notificationScheme = getNotificationFactory().getNotificationSchemeForName(
                notificationSchemeName);
        // Unlike createApplication, a missing or unknown scheme still produces the key, set to an
        // empty string, rather than leaving it out.
        String notificationSchemeId = "";
        if (notificationScheme != null) {
            notificationSchemeId = notificationScheme.getId().toString();
        }

        // The scheme name is replaced by its ID here, and enforceCompleteSnapshots is copied as
        // read from the body.
        JSONObject application = new JSONObject()
                .put("name", name)
                .put("description", description)
                .put("templateName", templateName)
                .put("templateId", templateId)
                .put("templateVersion", templateVersion)
                .put("notificationSchemeId", notificationSchemeId)
                .put("enforceCompleteSnapshots", enforceCompleteSnapshots)
                .put("teamMappings", teamMappings);

        // loop through any template properties and add each one to the application
        String prefix = "template/";
        // Each element must have both name and value strings; getString throws JSONException if
        // either is missing, which aborts the whole request.
        if (properties != null && properties.length() > 0) {
            for (int i = 0; i < properties.length(); i++) {
                JSONObject propObj = properties.getJSONObject(i);
                String propName = propObj.getString("name");
                String propValue = propObj.getString("value");

                // property names might not be prefixed with "template/". if needed, prefix the property names
                if (!propName.startsWith(prefix)) {
                    propName = prefix + propName;
                }
                application.put(propName, propValue);
            }
        }

        // existingComponents holds the IDs from the request; newComponents is always empty for
        // this endpoint.
        JSONObject components = new JSONObject()
        .put("existingComponents", existingComponentIds)
        .put("newComponents", new JSONArray());

        // environments is always an empty array, so an application created this way starts with no
        // environments from this request.
        return new JSONObject()
                .put("application", application)
                .put("components", components)
                .put("environments", new JSONArray());
    }

    /**
     * These helpers fetch the factory from FactoryLookup on every call rather than caching it in a
     * field.
     */
    private TagFactory getTagFactory() {
        return FactoryLookup.getTagFactory();
    }

    private SnapshotFactory getSnapshotFactory() {
        return FactoryLookup.getSnapshotFactory();
    }

    private ApplicationFactory getApplicationFactory() {
        return FactoryLookup.getApplicationFactory();
    }

    private NotificationFactory getNotificationFactory() {
        return FactoryLookup.getNotificationFactory();
    }

}
