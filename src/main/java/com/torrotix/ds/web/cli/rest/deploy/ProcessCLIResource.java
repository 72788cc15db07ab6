/*
 * Provides the command-line REST endpoints for generic processes: creating one from JSON, listing,
 * exporting, importing, mapping it to teams, and adding, updating or removing its webhooks.
 * Endpoints resolve process, team, template and webhook parameters through param objects. They
 * then delegate to ProcessResource, a fresh ProcessResourceHelper, SecuritySchemaHelper or the
 * process webhook factory. Creation runs in two phases: the process is saved first, then its
 * activity graph is built, and the saved process is deleted if building the graph throws. Webhook
 * endpoints assert two permissions on the process before changing anything, and a static event set
 * limits which template types a process webhook may use.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.subsys.webhooks.domain.ProcessWebhook;
import com.torrotix.ds.subsys.webhooks.domain.WebhookTemplate;
import com.torrotix.ds.web.cli.CLIUtilities;
import com.torrotix.ds.web.param.deploy.ProcessParam;
import com.torrotix.ds.web.param.webhooks.ProcessWebhookParam;
import com.torrotix.ds.web.param.webhooks.WebhookTemplateParam;
import com.torrotix.ds.web.rest.process.ProcessResource;
import com.torrotix.ds.web.rest.workflow.ActivityResource;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;
import com.torrotix.security.rest.team.TeamParam;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Every endpoint path below is relative to /process, so the webhook routes resolve to paths such
 * as /process/{process}/webhooks/{webhook}.
 */
@Path("/process")
@Summary("Resources for editing and creating generic processes.")
public class ProcessCLIResource {
    public static final JSONObject PROCESS_JSON_TEMPLATE;
    /**
     * Template event types a process webhook may use; addWebhookToProcess rejects a template whose
     * type is not in this set.
     */
    private static final Set<WebhookTemplate.EventType> VALID_WEBHOOK_EVENTS = new HashSet<>();

    static {
        VALID_WEBHOOK_EVENTS.add(WebhookTemplate.EventType.PROCESS_FAILURE);
        VALID_WEBHOOK_EVENTS.add(WebhookTemplate.EventType.PROCESS_SUCCESS);
        VALID_WEBHOOK_EVENTS.add(WebhookTemplate.EventType.PROCESS_STARTED);
        VALID_WEBHOOK_EVENTS.add(WebhookTemplate.EventType.TASK_CREATED);
        try {
            // Only the first edge has no from key; the three edges chain First step, Second step
            // and FINISH, each of type ALWAYS with an empty value.
            JSONObject edge1 = (new JSONObject()).put("to", "First step").put("type", "ALWAYS").put("value", "");
            JSONObject edge2 = (new JSONObject()).put("to", "Second step").put("from", "First step").put("type", "ALWAYS").put("value", "");
            JSONObject edge3 = (new JSONObject()).put("to", "FINISH").put("from", "Second step").put("type", "ALWAYS").put("value", "");
            JSONArray edges = (new JSONArray()).put(edge1).put(edge2).put(edge3);
            // Each offset pairs a step name with x and y values held as strings, and the names
            // must match the child activity names built below.
            JSONObject offset1 = (new JSONObject()).put("name", "First step").put("x", "-65").put("y", "90");
            JSONObject offset2 = (new JSONObject()).put("name", "Second step").put("x", "-70").put("y", "210");
            JSONObject offset3 = (new JSONObject()).put("name", "FINISH").put("x", "-60").put("y", "450");
            JSONArray offsets = (new JSONArray()).put(offset1).put(offset2).put(offset3);
            // The ${p:...} expressions are stored as literal text here and are not resolved when
            // the template is built.
            JSONObject child1Properties = (new JSONObject()).put("directoryOffset", ".").put("artifactSetBaseDir", "").put("fileIncludePatterns", "**/*").put("fileExcludePatterns", "").put("syncMode", true).put("fullVerification", true).put("setFileExecuteBits", false).put("verifyFileIntegrity", false).put("repositoryUrl", "${p:server.url}/vfs").put("repositoryId", "${p:component/code_station/repository}").put("label", "${p:version.name}").put("serverUrl", "${p:server.url}").put("compId", "${p:component.id}").put("resId", "${p:resource.id}");
            JSONObject child1 = (new JSONObject()).put("allowFailure", false).put("useImpersonation", false).put("showHidden", false).put("impersonationUseSudo", false).put("commandName", "Download Artifacts").put("pluginName", "Versioned File Storage").put("pluginVersion", 16).put("type", "plugin").put("name", "First step").put("children", new JSONArray()).put("properties", child1Properties);
            JSONObject child2Properties = (new JSONObject()).put("directoryOffset", ".").put("shellInterpreter", "").put("scriptBody", "echo \"Hello World\"").put("runAsDaemon", false).put("outputFile", "");
            JSONObject child2 = (new JSONObject()).put("allowFailure", false).put("useImpersonation", false).put("showHidden", false).put("impersonationUseSudo", false).put("commandName", "Shell").put("pluginName", "Shell").put("pluginVersion", 3).put("type", "plugin").put("name", "Second step").put("children", new JSONArray()).put("properties", child2Properties);
            // This finish child carries the FINISH name that the last edge points to, and it has
            // no properties.
            JSONObject child3 = (new JSONObject()).put("type", "finish").put("name", "FINISH").put("children", new JSONArray());
            JSONArray children = (new JSONArray()).put(child1).put(child2).put(child3);
            // The root is a graph activity holding the edges, offsets and the three children,
            // which is the shape createGenericProcess expects under rootActivity.
            JSONObject rootActivity = (new JSONObject()).put("type", "graph").put("name", "GRAPH").put("edges", edges).put("offsets", offsets).put("children", children);
            JSONArray allowedValues = (new JSONArray()).put((new JSONObject()).put("label", "value"));
            // Property definition sample in which every field holds its own name as placeholder
            // text; despite its upper-case name it is a local variable used only inside propDefs.
            JSONObject PROCESS_PROP_JSON_TEMPLATE = (new JSONObject()).put("type", "type").put("name", "name").put("label", "label").put("pattern", "Pattern").put("required", "required").put("description", "description").put("value", "value").put("defaultLabel", "defaultLabel").put("allowedValues", allowedValues).put("httpUrl", "httpurl").put("httpUsername", "httpUsername").put("httpPassword", "httpPassword").put("httpFormat", "httpFormat").put("httpBasePath", "httpBasePath").put("httpValuePath", "httpValuePath").put("httpLabelPath", "httpLabelPath").put("resolveHttpValuesUrl", "resolveHttpValuesUrl");
            PROCESS_JSON_TEMPLATE = (new JSONObject()).put("name", "Process name or ID").put("description", "Description. This template includes two steps: Download Artifacts and Run Shell as a good starting point for your process.").put("workingDir", "${p:resource/work.dir}/${p:process.name}").put("properties", (new JSONObject()).put("Property name", "Property value (Optional)")).put("propDefs", (new JSONArray()).put(PROCESS_PROP_JSON_TEMPLATE)).put("notificationScheme", "Name of notification scheme").put("rootActivity", rootActivity).put("defaultResourceIds", (new JSONArray()).put("JSONArray of Default resource ID(s) This property takes precedence when both defaultResourceIds and defaultResourceId are present")).put("defaultResourceId", "DEPRECATED, legacy format which is single default resource ID.");
        } catch (JSONException e) {
            // The put calls declare JSONException, so it is wrapped unchecked; because this runs
            // during class initialization, a failure here would stop the class from loading.
            throw new RuntimeException(e);
        }
    }

    /**
     * A new instance is returned on every call; the class keeps only static state, so instances
     * are interchangeable.
     */
    public static ProcessCLIResource getInstance() {
        return new ProcessCLIResource();
    }

    @PUT
    @Path("/create")
    @Produces({"application/json"})
    @Summary("Create a generic process")
    @Template("PROCESS_JSON_TEMPLATE")
    public JSONObject createGenericProcess(String inputJson) throws Exception {
        // Malformed input throws JSONException here, before anything is saved.
        JSONObject input = new JSONObject(inputJson);
        // rootActivity is checked before saving, so a payload without it fails without creating a
        // process.
        CLIUtilities.checkRequiredJsonProperties(input, "rootActivity");
        JSONObject rootActivityJSON = JSONUtilities.getJsonObjectFromJsonObject(input, "rootActivity");
        // The whole input, including rootActivity, goes to saveProcess; the activity graph is
        // attached afterwards from the separately extracted JSON.
        SecuredPersistentProcess process = this.getProcessResourceHelper().saveProcess(input);
        try {
            ActivityGraph graph = process.getActivityGraph();
            // fromJSON builds the activities against the process's existing graph, which then
            // receives the result as its root.
            Activity rootActivity = ActivityResource.getInstance().fromJSON(rootActivityJSON, graph);
            process.getActivityGraph().setRootActivity(rootActivity);
            // The graph is changed in memory after saveProcess returned, so the persistence data
            // is flagged dirty.
            process.getPersistenceData().setDirty(true);
        } catch (Exception e) {
            // Don't leave a half-built process behind
            ProcessResource.getInstance().deleteProcess(process.getId());
            // The original failure becomes the cause of the rethrown RuntimeException once the
            // partly built process has been deleted.
            throw new RuntimeException(e);
        }

        // The returned JSON is produced after the root activity is set, so it describes the
        // process with its graph.
        return ProcessResource.getInstance().toJSON(process);
    }

    @GET
    @Produces({"application/json"})
    @Summary("Get information on all generic processes")
    @Description("This command returns a JSON representation of all generic processes.")
    public JSONArray getAllProcesses() throws Exception {
        // Listing is delegated entirely to a fresh helper.
        return this.getProcessResourceHelper().getAllProcesses();
    }

    @PUT
    @Path("/teams")
    @Summary("Add a process to a team")
    public void addProcessToTeam(@Required @Description("Name or ID of the process") @QueryParam("process") ProcessParam processParam, @Required @Description("Name or ID of the team") @QueryParam("team") TeamParam teamParam, @Description("Name of the type to use. Leave blank if you are using the type \"Standard Process\".") @QueryParam("type") String typeName) {
        // typeName is passed through unchanged and is null when the type query parameter is
        // omitted.
        SecuritySchemaHelper.getInstance().addTeamMapping(processParam.getValue(), teamParam.getValue(), typeName);
    }

    @DELETE
    @Path("/teams")
    @Summary("Remove a process from a team")
    public void removeProcessFromTeam(@Required @Description("Name or ID of the process.") @QueryParam("process") ProcessParam processParam, @Required @Description("Name or ID of the team.") @QueryParam("team") TeamParam teamParam, @Description("Name of the security type to use; the default is Standard Process.") @QueryParam("type") String typeName) {
        // Removal mirrors addProcessToTeam, with the same pass-through of a possibly null
        // typeName.
        SecuritySchemaHelper.getInstance().removeTeamMapping(processParam.getValue(), teamParam.getValue(), typeName);
    }

    @GET
    @Path("/export")
    @Produces({"application/json"})
    @Summary("Export a process to a json file")
    public Response exportGenericProcess(@Required @Description("Name or ID of the generic process") @QueryParam("process") ProcessParam procParam) throws Exception {
        // The process parameter is resolved to its entity and only its id is handed to
        // exportProcess, whose Response is returned as is.
        return (new ProcessResource()).exportProcess(procParam.getValue().getId());
    }

    @PUT
    @Path("/import")
    @Summary("Import process from json file.")
    @Produces({"application/json"})
    public String importGenericProcess(@Required @Description("create or update") @QueryParam("disposition") String disposition, String jsonContent) throws Exception {
        boolean isUpgrade;
        // The disposition is matched case-insensitively: "Create" gives isUpgrade false, "UPDATE"
        // gives true, and any other value such as "merge" throws.
        if (disposition.equalsIgnoreCase("create")) {
            isUpgrade = false;
        } else {
            if (!disposition.equalsIgnoreCase("update")) {
                throw new TranslatableException("Disposition must be either create or update.");
            }

            isUpgrade = true;
        }

        // The import result is serialized as text with four-space indentation rather than returned
        // as a JSON object.
        return (new ProcessResource()).importProcess(jsonContent, isUpgrade).toString(4);
    }

    @POST
    @Path("/{process}/webhooks")
    @Summary("Add a webhook to a process")
    @Produces({"application/json"})
    public JSONObject addWebhookToProcess(@Required @Description("Id or name of process") @PathParam("process") ProcessParam processParam, @Required @Description("Id or name of webhook template.") @QueryParam("webhookTemplate") WebhookTemplateParam webhookTemplateParam, @Required @Description("Url for the webhook") @QueryParam("url") String urlString) throws Exception {
        URL url;
        try {
            // The URL is parsed before the template and process values are read, so a malformed
            // URL fails before any permission check.
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            throw new TranslatableException("Malformed URL: %s", urlString);
        }

        WebhookTemplate webhookTemplate = webhookTemplateParam.getValue();
        SecuredPersistentProcess process = processParam.getValue();
        // The template type must be in VALID_WEBHOOK_EVENTS; for example, a template of any fifth
        // event type is rejected here before permissions are checked.
        if (!VALID_WEBHOOK_EVENTS.contains(webhookTemplate.getType())) {
            throw new TranslatableException("Invalid webhook template type for a process: %s", webhookTemplate.getType());
        } else {
            // Both actions are asserted in turn, and either failing stops the request before any
            // webhook is looked up or created.
            process.assertAction("Edit Basic Settings");
            process.assertAction("Manage Webhooks");
            // Existence is checked on the url, template and process together, so the same URL with
            // a different template is allowed, while an exact repeat gets 409 CONFLICT.
            if (!FactoryLookup.getProcessWebhookFactory().exists(url, webhookTemplate, process)) {
                ProcessWebhook webhook = FactoryLookup.getProcessWebhookFactory().createProcessWebhook(url, webhookTemplate, process);
                return this.getProcessResourceHelper().getWebhookJSON(webhook);
            } else {
                // The conflict message is translated before being placed in the
                // WebApplicationException.
                throw new WebApplicationException(TranslateUtil.getInstance().getValue("Webhook already exists."), Response.Status.CONFLICT);
            }
        }
    }

    @DELETE
    @Path("/{process}/webhooks/{webhook}")
    @Summary("Removes a webhook from a process")
    public void removeWebhookFromProcess(@Required @Description("Id or name of process") @PathParam("process") ProcessParam processParam, @Required @Description("Id of webhook") @PathParam("webhook") ProcessWebhookParam processWebhook) {
        SecuredPersistentProcess process = processParam.getValue();
        // Permissions are asserted before the webhook value is read.
        process.assertAction("Edit Basic Settings");
        process.assertAction("Manage Webhooks");
        ProcessWebhook webhook = processWebhook.getValue();
        // A resolved webhook whose process id differs from the path's process is rejected, so a
        // request can only remove webhooks that belong to the named process.
        if (webhook != null && !Objects.equals(webhook.getProcessId(), process.getId())) {
            throw new TranslatableException("Webhook does not belong to process %s", process.getName());
        }
        // Deletion goes through the webhook factory once the ownership check has passed.
        FactoryLookup.getProcessWebhookFactory().deleteProcessWebhook(webhook);
    }

    @PUT
    @Path("/{process}/webhooks/{webhook}")
    @Summary("Updates a webhook for a process")
    public void updateWebhookForProcess(@Required @Description("Id or name of process") @PathParam("process") ProcessParam processParam, @Required @Description("Id of webhook") @PathParam("webhook") ProcessWebhookParam processWebhookParam, @Required @Description("Id or name of webhook template.") @QueryParam("webhookTemplate") WebhookTemplateParam webhookTemplateParam, @Required @Description("Url for the webhook") @QueryParam("url") String urlString) {
        SecuredPersistentProcess process = processParam.getValue();
        WebhookTemplate webhookTemplate = webhookTemplateParam.getValue();
        ProcessWebhook processWebhook = processWebhookParam.getValue();
        if (!VALID_WEBHOOK_EVENTS.contains(webhookTemplate.getType())) {
            throw new TranslatableException("Invalid webhook template type for a process: %s", webhookTemplate.getType());
        }
        // Both permissions are asserted before the ownership check, the same order as in removal.
        process.assertAction("Edit Basic Settings");
        process.assertAction("Manage Webhooks");
        // The same ownership rule applies: the webhook's process id must equal the path's process
        // id.
        if (!Objects.equals(processWebhook.getProcessId(), process.getId())) {
            throw new TranslatableException("Webhook does not belong to process %s", process.getName());
        } else {
            // The URL string is stored as given on the loaded webhook, together with the new
            // template.
            processWebhook.setUrl(urlString);
            processWebhook.setWebhookTemplate(webhookTemplate);
        }
    }

    /**
     * Package-private and returns a new helper on each call, so every endpoint that uses it works
     * with its own helper.
     */
    ProcessResourceHelper getProcessResourceHelper() {
        return new ProcessResourceHelper();
    }
}
