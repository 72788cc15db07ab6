/*
 * Serves the REST endpoints for generic processes: reading, saving, deleting, exporting and
 * importing them, along with their property definitions, HTTP-backed property values, changelog
 * and the palette of steps offered to the process editor. Most reads and writes go through a fresh
 * ProcessResourceHelper and the factories reached through FactoryLookup. Single-object JSON comes
 * from the inherited toJSON, for which this class supplies getBasicJSON, getExtendedJSON and
 * getExportJSON. Export walks linked processes recursively and shares a seen set so that cycles
 * end. Import reverses this in two passes: it first creates or finds every process named in the
 * tree, then fills in each one's description, properties, webhooks and activity graph.
 * importProcessForUpgradeType chooses among create, upgrade, reuse or rename according to a
 * ProcessUpgradeType.
 */
package com.torrotix.ds.web.rest.process;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.web.param.PropSheetDefParam;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.air.property.web.rest.PropSheetDefResource;
import com.torrotix.air.property.web.rest.PropSheetDefTreeResource;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.air.vc.Commit;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.metadata.RecordMetadataCondition;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.web.filter.yaml.YamlTranslationHelper;
import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.persistence.versioned.metadata.ProcessMetadataGenerator;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessFactory;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.deploy.workflow.VersionedActivityGraph;
import com.torrotix.ds.subsys.deploy.workflow.activity.PluginCommandActivity;
import com.torrotix.ds.subsys.process.PersistentProcess;
import com.torrotix.ds.subsys.process.ProcessFactory;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.task.domain.activity.AbstractTaskActivity;
import com.torrotix.ds.subsys.webhooks.domain.ProcessWebhook;
import com.torrotix.ds.subsys.webhooks.domain.ProcessWebhookFactory;
import com.torrotix.ds.subsys.webhooks.domain.WebhookTemplate;
import com.torrotix.ds.web.cli.rest.deploy.ProcessResourceHelper;
import com.torrotix.ds.web.cli.rest.deploy.PropSheetDefAPIHelper;
import com.torrotix.ds.web.cli.rest.deploy.WebhookTemplateCLIResource;
import com.torrotix.ds.web.param.deploy.ProcessParam;
import com.torrotix.ds.web.rest.plugin.CommandResource;
import com.torrotix.ds.web.rest.security.SecuredResource;
import com.torrotix.ds.web.rest.workflow.ActivityResource;
import com.torrotix.ds.web.rest.workflow.ResourceDiscoveryActivityResource;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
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

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * REST API for Generic Processes.
 */
@Path("process")
public class ProcessResource extends SecuredResource<SecuredPersistentProcess> {
    /**
     * Both getExportJSON and createProcessObjectsIfNeccessary use this key, so export output and
     * import input must agree on it.
     */
    static final String LINKED_PROCESSES = "linkedProcesses";

    /**
     * Shared instance, created eagerly when the class loads, with a default YamlTranslationHelper;
     * the public constructor still lets callers build their own.
     */
    private static ProcessResource instance = new ProcessResource();

    public static ProcessResource getInstance() {
        return instance;
    }

    /**
     * Used only by the import and upgrade endpoints, to detect YAML uploads and turn them into
     * JSON text before parsing.
     */
    private final YamlTranslationHelper yaml;

    /**
     * Selects how importProcessForUpgradeType reacts when a process with the submitted name
     * already exists, or does not.
     */
    public enum ProcessUpgradeType {
        /**
         * throw an error if process definition exists; otherwise, create new process
         */
        FAIL_IF_EXISTS,

        /**
         * throw an error if process definition doesn't exists; otherwise, upgrade the definition
         */
        FAIL_IF_DOESNT_EXIST,

        /**
         * upgrade process definition if it exists; otherwise, create new process
         */
        UPGRADE_IF_EXISTS,

        /**
         * use existing process definition if it exists; otherwise, create new process
         */
        USE_EXISTING_IF_EXISTS,

        /**
         * create a new process definition and update dependents if it exists;
         * otherwise, create new process
         */
        CREATE_NEW_IF_EXISTS,
    };

    /**
     * Builds its own YAML helper; the package-visible constructor below lets a different helper be
     * supplied.
     */
    public ProcessResource() {
        this(new YamlTranslationHelper());
    }

    ProcessResource(YamlTranslationHelper yaml) {
        this.yaml = yaml;
        // Dereferences the helper so a null argument fails here with NullPointerException, at
        // construction, instead of later during an import.
        yaml.getClass();
    }

    /**
     * Fetched from FactoryLookup on every call instead of being cached in a field.
     */
    private ApplicationProcessFactory getApplicationProcessFactory() {
        return FactoryLookup.getApplicationProcessFactory();
    }

    @Override
    protected JSONObject getBasicJSON(SecuredPersistentProcess target) throws Exception {
        // Basic and extended shapes are built entirely by ProcessResourceHelper; this class builds
        // only the export shape itself.
        return getProcessResourceHelper().getBasicJSON(target);
    }

    @Override
    protected JSONObject getExtendedJSON(SecuredPersistentProcess target) throws Exception {
        return getProcessResourceHelper().getExtendedJSON(target);
    }

    @Override
    protected JSONObject getExportJSON(SecuredPersistentProcess process) throws Exception {
        // Seeds the seen set with the process itself, so a linked process that points back to it
        // is not exported a second time.
        Set<SecuredPersistentProcess> set = new HashSet<SecuredPersistentProcess>();
        set.add(process);
        return getExportJSON(process, set);
    }

    /**
     * Builds the export object for one process and, through exportLinkedProcesses, for every
     * reachable linked process not yet in alreadySeen. The set is shared and mutated across the
     * whole recursion, so each process appears at most once in the output tree, nested under
     * whichever parent reached it first.
     */
    JSONObject getExportJSON(SecuredPersistentProcess process, Set<SecuredPersistentProcess> alreadySeen)
            throws Exception {
        JSONObject result = new JSONObject();
        // A null name becomes an empty string and surrounding spaces are trimmed; exportProcess
        // builds the download filename from this field and import looks processes up by it.
        result.put("name", StringUtils.trimToEmpty(process.getName()));
        result.put("description", process.getDescription());

        ActivityGraph graph = process.getActivityGraph();
        Activity activity = graph.getRootActivity();
        // A process whose graph has no root activity is exported without a rootActivity key.
        if (activity != null) {
            result.put("rootActivity", ActivityResource.getInstance().toJSON(activity, true));
        }

        PropSheet propSheet = process.getPropSheet();
        if (propSheet != null) {
            // Only the properties array is taken from the property sheet JSON; the sheet's other
            // fields are left out of the export.
            result.put("properties", PropSheetResource.getInstance().toJSON(propSheet, JSONOutputType.EXPORT)
                    .get("properties"));
        }
        PropSheetDef propSheetDef = process.getPropSheetDef();
        if (propSheetDef != null) {
            // Definitions are written in EXPORT form, giving the propDefs array that updateProcess
            // later hands to importPropertyDefs.
            result.put("propDefs", PropDefResource.getInstance().toJSON(propSheetDef.getPropDefList(),
                    new JSONOutputFormatter[]{JSONOutputType.EXPORT}));
        }

        // On import the same teamMappings array feeds createSecurityResource for new processes and
        // saveTeamMappings for all of them.
        result.put("teamMappings", getTeamMappings(process));

        // Recurses through linked processes with the shared seen set; see exportLinkedProcesses.
        result.put(LINKED_PROCESSES, exportLinkedProcesses(process, alreadySeen));

        JSONArray webhooks = new JSONArray();
        // Each webhook attached to the process is exported through the helper; importWebhooks
        // expects every entry to carry url and webhookTemplate.
        for (ProcessWebhook webhook : FactoryLookup.getProcessWebhookFactory().getWebhooksForProcess(process)) {
            webhooks.put(getProcessResourceHelper().getExportWebhookJSON(webhook));
        }
        result.put("webhooks", webhooks);

        return result;
    }

    private JSONArray exportLinkedProcesses(SecuredPersistentProcess gpc, Set<SecuredPersistentProcess> alreadySeen)
            throws Exception {
        // Only the direct links of this process are read here; deeper links are reached through
        // the recursive getExportJSON call.
        Set<SecuredPersistentProcess> list = gpc.getLinkedGenericProcesses();
        JSONArray result = new JSONArray();
        for (SecuredPersistentProcess proc : list) {
            // Set.add returns false for a process already exported anywhere in this tree, which
            // ends cycles: for A linking B linking A, A is seeded, B is added and exported, and
            // B's link back to A is skipped.
            if (alreadySeen.add(proc)) {
                // Read access is asserted for each linked process before its export is built.
                proc.assertRead();
                result.put(getExportJSON(proc, alreadySeen));
            }
        }
        return result;
    }

    /**
     * Retrieve all generic processes.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAllProcesses() throws Exception {
        // The listing is produced entirely by the helper.
        return getProcessResourceHelper().getAllProcesses();
    }

    /**
     * Get a generic process by id and version.
     */
    @GET
    @Path("/{processId}/{version}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getProcess(@PathParam("processId") ProcessParam processParam,
            @PathParam("version") Integer version) throws Exception {
        // The ProcessParam resolves a process; only its id is kept, so the helper can load the
        // requested version through getProcessWithPluginUpgrade.
        UUID processId = processParam.getValue().getId();
        SecuredPersistentProcess process = getProcessResourceHelper().getProcessWithPluginUpgrade(processId, version);
        // Rendered with JSONOutputType.ALL, unlike saveProcess, which returns only the BASIC and
        // LINKED shapes.
        return toJSON(process, JSONOutputType.ALL);
    }

    /**
     * Retrieve the tree of steps available when building a process.
     *
     * @return activity tree
     */
    @GET
    @Path("activityTree")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getProcessActivityTree() throws Exception {
        // Builds a flat array for the editor: first the finish step, then the Utility Steps
        // folder, then plugin steps, copied steps and resource discovery steps, in that order.
        JSONArray result = new JSONArray();

        JSONObject endTask = new JSONObject();
        endTask.put("type", "finish");
        endTask.put("name", TranslateUtil.getInstance().getValue("Finish"));
        // A new random id is issued on every request, so the finish entry's id differs between
        // calls.
        endTask.put("id", UUID.randomUUID().toString());
        result.put(endTask);

        // Prefixed to each utility step's path so the editor can place the steps under this
        // folder.
        String utilityBase = "/Utility Steps";
        JSONArray utilitySteps = new JSONArray();
        JSONObject utilityFolder = new JSONObject();
        utilityFolder.put("name", TranslateUtil.getInstance().getValue("Utility Steps"));
        utilityFolder.put("type", "folder");
        // The children array is attached before it is filled; the later puts into utilitySteps
        // still show up in the folder because the folder holds the same array object.
        utilityFolder.put("children", utilitySteps);
        utilityFolder.put("path", utilityBase);
        result.put(utilityFolder);

        // Acquire Lock task
        JSONObject acquireLock = new JSONObject();
        // Each step's type is its identifier, and its name is translated for display, while its
        // path is built from untranslated literals.
        acquireLock.put("type", "acquireLock");
        acquireLock.put("name", TranslateUtil.getInstance().getValue("Acquire Lock"));
        acquireLock.put("path", utilityBase + "/Acquire Lock");
        utilitySteps.put(acquireLock);

        // Release Lock task
        JSONObject releaseLock = new JSONObject();
        releaseLock.put("type", "releaseLock");
        releaseLock.put("name", TranslateUtil.getInstance().getValue("Release Lock"));
        releaseLock.put("path", utilityBase + "/Release Lock");
        utilitySteps.put(releaseLock);

        // Set Status task
        JSONObject setStatusTask = new JSONObject();
        setStatusTask.put("type", "setStatus");
        setStatusTask.put("name", TranslateUtil.getInstance().getValue("Set Status"));
        setStatusTask.put("path", utilityBase + "/Set Status");
        utilitySteps.put(setStatusTask);

        // Add Warning task
        JSONObject addWarningTask = new JSONObject();
        addWarningTask.put("type", "addWarning");
        addWarningTask.put("name", TranslateUtil.getInstance().getValue("Add Warning"));
        addWarningTask.put("path", "/Utility Steps/Add Warning");
        utilitySteps.put(addWarningTask);

        // Switch task
        JSONObject switchTask = new JSONObject();
        switchTask.put("type", "switch");
        switchTask.put("name", TranslateUtil.getInstance().getValue("Switch"));
        switchTask.put("path", utilityBase + "/Switch Task");
        utilitySteps.put(switchTask);

        // Join task
        JSONObject joinTask = new JSONObject();
        joinTask.put("type", "join");
        joinTask.put("name", TranslateUtil.getInstance().getValue("Join"));
        joinTask.put("path", utilityBase + "/Join");
        utilitySteps.put(joinTask);

        // Note task
        JSONObject noteTask = new JSONObject();
        noteTask.put("type", "note");
        noteTask.put("name", TranslateUtil.getInstance().getValue("Note"));
        noteTask.put("path", utilityBase + "/Note");
        utilitySteps.put(noteTask);

        // Manual Task
        JSONObject manualTask = new JSONObject();
        manualTask.put("type", "manualTask");
        manualTask.put("name", TranslateUtil.getInstance().getValue("Manual Task"));
        manualTask.put("path", utilityBase + "/Manual Task");
        utilitySteps.put(manualTask);

        // Component Process Task
        JSONObject componentProcessTask = new JSONObject();
        // Offers a step of type runProcess under the label Run Generic Process.
        componentProcessTask.put("type", "runProcess");
        componentProcessTask.put("name", TranslateUtil.getInstance().getValue("Run Generic Process"));
        componentProcessTask.put("path", utilityBase + "/Run Generic Process");
        utilitySteps.put(componentProcessTask);

        // Plugin Steps
        JSONArray allPluginSteps = CommandResource.getInstance().getPluginCommandTree();
        // Every plugin command tree entry is appended as a top-level entry of the result, after
        // the utility folder.
        for (int i = 0; i < allPluginSteps.length(); i++) {
            result.put(allPluginSteps.get(i));
        }

        // Add copied steps
        HashSet<String> additionalAllowedStepTypes = new HashSet<String>();
        // Passes plugin as the only extra allowed step type, with an empty second set, to the
        // copied-activity lookup, which appends directly into result.
        additionalAllowedStepTypes.add("plugin");
        CopiedActivityResource.getInstance()
                .addCopiedActivitiesToJSON(result, additionalAllowedStepTypes, new HashSet<>());

        // Resource Discovery Activities
        ResourceDiscoveryActivityResource.getInstance().addResourceDiscoveryActivitiesToJSON(result);

        return result;
    }

    /**
     * Retrieve a generic process's changelog.
     *
     * @param processId
     */
    @GET
    @Path("{processId}/changelog")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getProcessChangelog(@PathParam("processId") UUID processId) throws Exception {
        // Loads the current process only to identify it to the version-control session; every
        // commit recorded for it is listed.
        SecuredPersistentProcess process = getProcessFactory().getProcess(processId);

        JSONArray result = new JSONArray();

        List<Commit> commits = VCUtil.getInstance().getSession().getCommitsForPersistent(process);
        // Version numbers come from position in the commit list, starting at 1: three commits
        // yield versions 1, 2 and 3 in the order the session returns them.
        long counter = 0;
        for (Commit commit : commits) {
            counter++;
            long commitId = commit.getId();
            String committer = commit.getUser();
            // The commit stores a user name; when no user with that name is found, the raw name is
            // shown instead of a display name.
            SecurityUser user = FactoryLookup.getUserFactory().getUserByName(committer);
            long commitTime = commit.getTime();
            String comment = commit.getComment();

            JSONObject historyEntry = new JSONObject();

            historyEntry.put("version", counter);
            historyEntry.put("commitId", commitId);
            if (user != null) {
                historyEntry.put("committer", user.getDisplayName());
            } else {
                historyEntry.put("committer", committer);
            }
            historyEntry.put("commitTime", commitTime);
            historyEntry.put("comment", comment);

            result.put(historyEntry);
        }

        return result;
    }

    /**
     * Returns the Process Requests for a given Generic Process.
     */
    @Deprecated
    @GET
    @Path("{processId}/requests")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getProcessRequests(@PathParam("processId") UUID processId) throws Exception {
        // Deprecated route that returns every request for the process in the BASIC plus LINKED
        // shapes, using a new ProcessRequestResource for each call.
        SecuredPersistentProcess process = getProcessFactory().getProcess(processId);
        List<ProcessRequest> requests = FactoryLookup.getProcessRequestFactory().getProcessRequestsForProcess(process);
        return new ProcessRequestResource().toJSON(requests, new JSONOutputFormatter[]{JSONOutputType.BASIC, JSONOutputType.LINKED});
    }

    /**
     * Retrieve a generic process's property definitions.
     *
     * @param processId
     * @param version
     */
    @GET
    @Path("{processId}/{version}/propDefs")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getPropDefs(@PathParam("processId") UUID processId, @PathParam("version") Integer version)
            throws Exception {
        // Looks up the exact version, so definitions belonging to an older version can be read.
        SecuredPersistentProcess process = getProcessFactory().getProcess(processId, version);
        return PropSheetDefResource.getInstance().getPropDefs(process.getPropSheetDef());
    }


    /**
     * Returns one object per plugin step in the graph, each listing that step's unfilled
     * properties as a flat array; the entries carry no step identifier, so they match steps only
     * by the order getDescendantsWithClass returns.
     */
    @GET
    @Path("{processId}/{version}/unfilled")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getPropDefsUnFilled(@PathParam("processId") UUID processId,
            @PathParam("version") Integer version) throws Exception {
        JSONArray result = new JSONArray();
        SecuredPersistentProcess process = getProcessFactory().getProcess(processId, version);
        Activity rootActivity = process.getActivityGraph().getRootActivity();
        // A process whose graph has no root activity yields an empty array.
        if (rootActivity != null) {
            for (PluginCommandActivity pluginChild : rootActivity
                    .getDescendantsWithClass(PluginCommandActivity.class)) {
                JSONObject unfilled = new JSONObject();
                unfilled.put("unfilledProperties", PropSheetDefTreeResource.getInstance()
                        .getFlatPropDefArray(pluginChild.getUnfilledProperties()));
                result.put(unfilled);
            }
        }
        return result;
    }

    /**
     * Update a generic process's property definitions.
     *
     * @param processParam
     * @param json
     */
    @PUT
    @Path("/{processId}/savePropDefValuesFromBatch")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateAllPropDefFromBatch(@PathParam("processId") ProcessParam processParam, JSONObject json)
            throws Exception {
        // The path parameter has already resolved the process; the Manage Properties check must
        // pass before any change is made.
        final SecuredPersistentProcess process = processParam.getValue();
        process.assertAction("Manage Properties");

        PropSheetDefAPIHelper helper = PropSheetDefAPIHelper.getInstance();
        // Passes the key processVersion, the same key savePropDef reads from its body, along with
        // the submitted object.
        return helper.updateAllPropDefFromBatchString(process, "processVersion", json);
    }

    /**
     * Update a generic process's property definitions.
     *
     * @param processId
     * @param input
     */
    @PUT
    @Path("{processId}/propDefs")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject savePropDef(@PathParam("processId") UUID processId, String input) throws Exception {
        // The process must pass the Manage Properties check before the body is even parsed;
        // malformed input then throws JSONException.
        SecuredPersistentProcess process = getProcessFactory().getProcess(processId);
        process.assertAction("Manage Properties");
        JSONObject submittedJson = new JSONObject(input);

        // optInt returns 0 when processVersion is absent or not numeric, so the helper then
        // receives version 0.
        int version = submittedJson.optInt("processVersion");

        getProcessResourceHelper().setPropDef(process, version, submittedJson);

        // Returns the process in the default toJSON shape, not the updated definitions.
        return toJSON(process);
    }

    /**
     * Delete a generic process property definition.
     * @deprecated use DELETE /{processId}/propDefs with the propName query param
     */
    @Deprecated
    @DELETE
    @Path("/{processId}/propDefs/{propName:.+}")
    public void deletePropDefOld(@PathParam("processId") UUID processId,
                              @HeaderParam("processVersion") int processVersion,
                              @PathParam("propName") String propName)
    {
        // Older route with the property name in the path; the .+ pattern lets names containing
        // slashes match, and it forwards to the query-parameter form.
        deletePropDef(processId, processVersion, propName);
    }

    /**
     * Delete a generic process property definition.
     */
    @DELETE
    @Path("/{processId}/propDefs")
    public void deletePropDef(@PathParam("processId") UUID processId,
                              @HeaderParam("processVersion") int processVersion,
                              @QueryParam("propName") String propName)
    {
        // The helper takes the version before the id, the reverse of this method's parameter
        // order.
        getProcessResourceHelper().deletePropDef(processVersion, processId, propName);
    }

    /**
     * Tests an HTTP value source described wholly by query parameters, evaluated against the
     * current property sheet definition of the process.
     */
    @GET
    @Path("/{processId}/propDefs/resolveHttpValues")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray testHttpPropDefValues(@PathParam("processId") UUID processId,
                                           @QueryParam("label") String labelFilter,
                                           @HeaderParam("Range") String range,
                                           @Context HttpServletResponse response,
                                           @QueryParam("httpUrl") String httpUrl,
                                           @QueryParam("httpUsername") String httpUsername,
                                           @QueryParam("httpFormat") String httpFormat,
                                           @QueryParam("httpBasePath") String httpBasePath,
                                           @QueryParam("httpValuePath") String httpValuePath,
                                           @QueryParam("httpLabelPath") String httpLabelPath,
                                           @QueryParam("httpPassword") String httpPassword,
                                           @QueryParam("propDefName") String propDefName) throws Exception {
        SecuredPersistentProcess process = getProcessFactory().getProcess(processId);
        // Wraps the process's current definition in the parameter type that PropSheetDefResource
        // expects.
        PropSheetDefParam propSheetDef = new PropSheetDefParam(process.getPropSheetDef());
        return PropSheetDefResource.getInstance()
                .testDefaultHttpValues(propSheetDef, labelFilter, range, response, httpUrl, httpUsername, httpFormat,
                        httpBasePath, httpValuePath, httpLabelPath, httpPassword, propDefName);
    }

    /**
     * Resolve possible values for property definition
     * from http call for drop down choices
     */
    @GET
    @Path("/{processId}/propDefs/resolveHttpValues/{propDefName}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray resolveHttpPropDefValues( @PathParam("processId") UUID processId,
                                               @PathParam("propDefName") String propDefName,
                                               @QueryParam("label") String labelFilter,
                                               @HeaderParam("Range") String range,
                                               @Context HttpServletResponse response) throws Exception {
        // Unlike the test endpoint, only the definition name is given; everything else comes from
        // the process's current sheet definition.
        SecuredPersistentProcess process = getProcessFactory().getProcess(processId);
        PropSheetDefParam propSheetDef = new PropSheetDefParam(process.getPropSheetDef());
        return PropSheetDefResource.getInstance()
                .resolveHttpValues(propSheetDef, propDefName, labelFilter, range, response);
    }

    /**
     * Tests an HTTP value source for a property defined on one named step of a process instead of
     * on the process itself.
     */
    @GET
    @Path("/{processId}/{activityName}/propDefs/resolveHttpValues")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray testManualTaskHttpPropDefValues(@PathParam("processId") UUID processId,
                                                     @PathParam("activityName") String activityName,
                                                     @QueryParam("label") String labelFilter,
                                                     @HeaderParam("Range") String range,
                                                     @Context HttpServletResponse response,
                                                     @QueryParam("httpUrl") String httpUrl,
                                                     @QueryParam("httpUsername") String httpUsername,
                                                     @QueryParam("httpFormat") String httpFormat,
                                                     @QueryParam("httpBasePath") String httpBasePath,
                                                     @QueryParam("httpValuePath") String httpValuePath,
                                                     @QueryParam("httpLabelPath") String httpLabelPath,
                                                     @QueryParam("httpPassword") String httpPassword,
                                                     @QueryParam("propDefName") String propDefName) throws Exception {

        // When the activity segment is the literal undefined, the test runs with no property sheet
        // definition, and propDefName is not passed on.
        if (activityName.equals("undefined")) {
            return PropSheetDefResource.getInstance()
                    .testDefaultHttpValuesNoPropSheet(labelFilter, range, response, httpUrl, httpUsername, httpFormat,
                            httpBasePath, httpValuePath, httpLabelPath, httpPassword);
        }

        // The id may belong to a generic, application or component process, so the three factories
        // are tried in that order until one returns a process.
        PersistentProcess process = getProcessFactory().getProcess(processId);

        if (process == null) {
            process = getApplicationProcessFactory().getApplicationProcessForId(processId);
        }
        if (process == null) {
            process = getComponentProcessFactory().getComponentProcessForId(processId);
        }
        // An empty graph has no step to take definitions from, so the test falls back to running
        // without a property sheet.
        if (process.getActivityGraph().getRootActivity() == null) {
            return PropSheetDefResource.getInstance()
                    .testDefaultHttpValuesNoPropSheet(labelFilter, range, response, httpUrl, httpUsername, httpFormat,
                            httpBasePath, httpValuePath, httpLabelPath, httpPassword);
        }

        // Finds the step by its name anywhere under the root and uses that step's own property
        // definitions; the cast requires the step to be an AbstractTaskActivity.
        AbstractTaskActivity manualTask = (AbstractTaskActivity) process.getActivityGraph().getRootActivity()
                .getDescendantWithName(activityName);

        PropSheetDefParam propSheetDef = new PropSheetDefParam(manualTask.getPropSheetDef());

        return PropSheetDefResource.getInstance()
                .testDefaultHttpValues(propSheetDef, labelFilter, range, response, httpUrl, httpUsername, httpFormat,
                        httpBasePath, httpValuePath, httpLabelPath, httpPassword, propDefName);
    }

    /**
     * Resolve possible values for property definition
     * from http call for drop down choices
     */
    @GET
    @Path("/{processId}/{activityName}/propDefs/resolveHttpValues/{propDefName}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray resolveManualTaskHttpPropDefValues(@PathParam("processId") UUID processId,
                                                        @PathParam("activityName") String activityName,
                                                        @PathParam("propDefName") String propDefName,
                                                        @QueryParam("label") String labelFilter,
                                                        @HeaderParam("Range") String range,
                                                        @Context HttpServletResponse response) throws Exception {
        // Instead of the factories, searches the latest versioned records whose process metadata
        // id equals processId.
        List<Persistent> latestPersistents = VCUtil.getInstance().getSession()
                .getLatestPersistentsWithAllMetadata(new RecordMetadataCondition[]{
                        new RecordMetadataCondition(ProcessMetadataGenerator.class, "id", processId.toString(),
                                RecordMetadataCondition.MetadataComparison.EQ)});

        // Exactly one match is required; zero matches and several matches both end in the invalid
        // id error below.
        if (latestPersistents.size() == 1) {
            PersistentProcess process = (PersistentProcess) latestPersistents.get(0);
            AbstractTaskActivity manualTask = (AbstractTaskActivity) process.getActivityGraph().getRootActivity()
                    .getDescendantWithName(activityName);

            PropSheetDefParam propSheetDef = new PropSheetDefParam(manualTask.getPropSheetDef());

            return PropSheetDefResource.getInstance()
                    .resolveHttpValues(propSheetDef, propDefName, labelFilter, range, response);
        }
        // Reached whenever the metadata search does not return exactly one record.
        throw new TranslatableException("The process id is invalid");
    }

    /**
     * Save a generic process.
     *
     * @param input
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject saveProcess(String input) throws Exception {
        // The saved process is returned in the BASIC plus LINKED shapes.
        SecuredPersistentProcess process = saveProcessInternal(input);
        return toJSON(process, JSONOutputType.BASIC, JSONOutputType.LINKED);
    }

    /**
     * Parses the submitted text, swaps the notification scheme id for that scheme's name, and lets
     * the helper save the result.
     */
    public SecuredPersistentProcess saveProcessInternal(String input) throws Exception {
        // Malformed input throws JSONException here, before anything is looked up.
        final JSONObject submittedJson = new JSONObject(input);
        String notificationSchemeId = JSONUtilities.getStringFromJsonObject(submittedJson, "notificationSchemeId");
        if (!StringUtils.isEmpty(notificationSchemeId)) {

            // The id must parse as a UUID; the scheme's name is stored under notificationScheme,
            // because the helper receives a name, never an id.
            final UUID nsid = UUIDUtil.fromString(notificationSchemeId);
            final String notificationSchemeName = FactoryLookup.getNotificationFactory()
                    .getNotificationSchemeForId(nsid).getName();

            submittedJson.put("notificationScheme", notificationSchemeName);
            submittedJson.remove("notificationSchemeId");
        } else {
            // With no id, the scheme is set to an empty string; in both branches the id key is
            // removed, so the helper always sees notificationScheme and never
            // notificationSchemeId.
            submittedJson.put("notificationScheme", "");
            submittedJson.remove("notificationSchemeId");
        }
        return getProcessResourceHelper().saveProcess(submittedJson);
    }


    /**
     * Delete a generic process and its webhooks.
     *
     * @param processId
     */
    @DELETE
    @Path("{processId}")
    public void deleteProcess(@PathParam("processId") UUID processId) {
        // Webhooks are removed first, then the process itself.
        final SecuredPersistentProcess process = getProcessFactory().getProcess(processId);

        // Iterates a copy, so deletions cannot disturb the collection the factory returned.
        final List<ProcessWebhook> existingProcessWebhooks = new ArrayList<>(
                FactoryLookup.getProcessWebhookFactory().getWebhooksForProcess(process));
        
        existingProcessWebhooks.stream()
        	.forEach(processWebhook -> {
        		FactoryLookup.getProcessWebhookFactory().deleteProcessWebhook(processWebhook);
        });
    	
        process.delete();
        
    }

    /**
     * Update a generic process's activities.
     *
     * @param process
     * @param processVersion
     * @param input
     */
    @PUT
    @Path("{processId}/activities")
    @Produces(MediaType.APPLICATION_JSON)
    public Response saveActivities(@PathParam("processId") ProcessParam process,
            @HeaderParam("processVersion") int processVersion, String input) throws Exception {
        // Passes the id of the resolved process, the header version and the raw body to the
        // helper, which builds the Response.
        return getProcessResourceHelper().saveActivities(process.getValue().getId(), processVersion, input);
    }

    /**
     * Export a generic process.
     *
     * @param processId
     */
    @GET
    @Path("/{processId}/export")
    @Produces(MediaType.APPLICATION_JSON)
    public Response exportProcess(@PathParam("processId") UUID processId) throws Exception {
        // The export covers the current version of the process.
        SecuredPersistentProcess process = getProcessFactory().getProcess(processId);

        // Rendered in the EXPORT shape; the name read below for the filename comes from this JSON.
        JSONObject result = toJSON(process, JSONOutputType.EXPORT);

        // Pretty-printed with a four-space indent.
        String stringResult = result.toString(4);
        // The filename is the process name plus .json, URL-encoded as UTF-8 and used in both the
        // plain filename and the extended filename* form; URLEncoder turns spaces into plus signs,
        // so My Proc becomes My+Proc.json.
        String encoded = URLEncoder.encode(result.getString("name") + ".json",
                StandardCharsets.UTF_8);
        return Response.ok(stringResult)
                .header("Pragma", "public")
                .header("Cache-Control", "max-age=0")
                .header("Content-disposition",
                        "attachment; filename=\"" + encoded + "\"; filename*=UTF-8''" + encoded)
                .build();
    }

    /**
     * Import a generic process, create a new Generic process if the Generic process does not exist.
     *
     * @param input
     *            an exported generic process json or yaml file
     * @return the created Generic process
     * @throws Exception
     *             if the process already exists
     */
    @POST
    @Path("/import")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_HTML)
    public String importProcess(@FormDataParam("file") String input,
            @FormDataParam("file") FormDataBodyPart fileDetail,
            @HeaderParam("X-UCD-Import-Content-Type") String importContentType)
            throws Exception {
        // YAML is detected either from the explicit header or from the uploaded part's media type,
        // then converted to JSON text before parsing.
        if (yaml.isYaml(importContentType) || ((fileDetail != null)
                && yaml.isYaml(fileDetail.getMediaType()))) {
            input = yaml.translateYamlToJson(input);
        }

        JSONObject jobj = null;
        try {
            // false selects create: the import fails if a process with the top-level name already
            // exists.
            jobj = importProcess(input, false);
            jobj.put("status", "ok");
        } catch (Exception e) {
            jobj = new JSONObject();
            // On failure an empty object goes to createImportError, and the exception it returns
            // is thrown, so the textarea below is reached only on success.
            throw createImportError(jobj, e);
        }
        String result = jobj.toString();

        // The JSON is served as HTML wrapped in textarea tags, so callers must strip the wrapper
        // before parsing it.
        return "<textarea>" + result + "</textarea>";
    }

    /**
     * Upgrade an existing generic process.
     *
     * @param input
     *            an exported generic process json or yaml file
     * @return the Generic process
     * @throws Exception
     *             if the process does not exist
     */
    @POST
    @Path("/upgrade")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_HTML)
    public String upgradeProcess(@FormDataParam("file") String input,
            @FormDataParam("file") FormDataBodyPart fileDetail,
            @HeaderParam("X-UCD-Import-Content-Type") String importContentType)
            throws Exception {
        // Same YAML detection as importProcess.
        if (yaml.isYaml(importContentType) || ((fileDetail != null)
                && yaml.isYaml(fileDetail.getMediaType()))) {
            input = yaml.translateYamlToJson(input);
        }

        JSONObject jobj = null;

        try {
            // true selects upgrade: the top-level process must already exist, and the caller needs
            // Edit Basic Settings on it.
            jobj = importProcess(input, true);
            jobj.put("status", "ok");
        } catch (Exception e) {
            jobj = new JSONObject();
            // Error handling matches importProcess: the response body is reached only on success.
            throw createImportError(jobj, e);
        }
        String result = jobj.toString();

        return "<textarea>" + result + "</textarea>";
    }

    /**
     * Parses the text, imports the tree and returns the top-level process in BASIC form; malformed
     * input throws JSONException from the constructor.
     */
    public JSONObject importProcess(String input, boolean isUpgrade) throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        SecuredPersistentProcess process = importProcessFromJSON(submittedJson, isUpgrade);
        JSONObject result = toJSON(process, JSONOutputType.BASIC);
        return result;
    }

    public SecuredPersistentProcess importProcessFromJSON(JSONObject submittedJson, boolean isUpgrade)
            throws Exception {
        // Always treats the submitted object as the top level, so the existence rules tied to
        // isUpgrade apply.
        return importProcessFromJSON(submittedJson, isUpgrade, true);
    }

    /**
     * Import a generic process with the json data.
     * @param submittedJson - json data contain a generic process
     * @param isUpgrade - flag to use update or create approach
     * @param topLevel -- for handling full cloned processes
     * @return the imported process
     */
    public SecuredPersistentProcess importProcessFromJSON(JSONObject submittedJson,
            boolean isUpgrade, boolean topLevel) throws Exception {
        // The top-level name decides both the existence check and which process is returned at the
        // end.
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");

        SecuredPersistentProcess process = getProcessFactory().getProcess(name);
        // When topLevel is false, neither existence rule applies.
        if (topLevel) {
            if (process != null && !isUpgrade) {
                throw new TranslatableException("Process already exists with name: %s", name);
            }
            else if (process == null && isUpgrade) {
                throw new TranslatableException("Process does not exist with name: %s", name);
            }
        }

        // finally, check permissions
        if (isUpgrade) {
            // An upgrade requires Edit Basic Settings on the existing top-level process.
            process.assertAction("Edit Basic Settings");
        }

        // proc2Conf pairs each process with the JSON to apply to it; name2ProcMap finds processes
        // by name, including those created during this import.
        Map<SecuredPersistentProcess, JSONObject> proc2Conf = new HashMap<>();
        Map<String, SecuredPersistentProcess> name2ProcMap = new HashMap<>();

        // this will recursively create the processes and map the corresponding JSON data
        // this is done first so that we can totally {de)serialize all the processes
        // before we really update/import their data
        createProcessObjectsIfNeccessary(submittedJson, proc2Conf, name2ProcMap);

        // Second pass: every process in the tree now exists, so each one can be filled in; because
        // a HashMap is iterated, processes are updated in no fixed order.
        for (Map.Entry<SecuredPersistentProcess, JSONObject> ent : proc2Conf.entrySet()) {
            updateProcess(ent.getValue(), ent.getKey());
        }

        // return the top level process
        return name2ProcMap.get(name);
    }

    /**
     * Update a process with the data of the submitted json.
     * @param submittedJson
     * @param process
     */
    private void updateProcess(JSONObject submittedJson, SecuredPersistentProcess process) throws Exception {
        // The description is always overwritten, for existing processes as well as newly created
        // ones.
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");

        // Team mappings are saved only when the array is present; if the key is absent,
        // saveTeamMappings is not called.
        JSONArray teams = submittedJson.optJSONArray("teamMappings");
        if (teams != null) {

            saveTeamMappings(process, teams);
        }

        // Read access is asserted after any team mappings are saved and before the description is
        // set.
        process.assertRead();
        process.setDescription(description);

        // add prop defs
        PropSheetDef sheetDef = process.getPropSheetDef();
        // Passes on the justCreated marker that the first pass set, so definitions are imported
        // one way for processes created in this import and another way for existing ones.
        JSONArray propDefJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "propDefs");
        if (propDefJson != null) {
            importPropertyDefs(sheetDef, propDefJson, submittedJson.optBoolean("justCreated", false));
        }

        // add properties
        PropSheet propSheet = process.getPropSheet();
        // Properties are imported only when the array is present.
        JSONArray propJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "properties");
        if (propJson != null) {
            importProperties(propSheet, propJson);
        }

        // create webhooks
        JSONArray webhookJsonArr = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "webhooks");
        // Called even when webhooks is absent: a null array makes importWebhooks delete every
        // existing webhook of the process.
        importWebhooks(webhookJsonArr, process);

        // build activity tree
        try {
            // The activity graph is replaced last, by a new VersionedActivityGraph built from the
            // rootActivity object.
            Activity activity = ActivityResource.getInstance()
                    .fromJSON(JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "rootActivity"));
            VersionedActivityGraph graph = new VersionedActivityGraph(activity);
            process.setActivityGraph(graph);
        } catch (TranslatableException e) {
            // Both error types are rethrown with the process name added, which shows which process
            // in a multi-process import failed; a WebApplicationException contributes the text of
            // its response entity.
            throw new TranslatableException(
                    "Error importing generic process with name %s: %s", process.getName(),
                    e.getMessage());
        } catch (WebApplicationException e) {
            throw new TranslatableException(
                    "Error importing generic process with name %s: %s", process.getName(),
                    e.getResponse().getEntity().toString());
        }
    }

    /**
     * Create process objects if neccessary.
     * @param submittedJson
     * @param proc2Conf
     * @param name2ProcMap
     */
    private void createProcessObjectsIfNeccessary(JSONObject submittedJson,
            Map<SecuredPersistentProcess, JSONObject> proc2Conf,
            Map<String, SecuredPersistentProcess> name2ProcMap)
            throws Exception {
        // getString throws if name is missing, so every object in the import tree must carry a
        // name.
        String name = submittedJson.getString("name");
        // check for existence
        SecuredPersistentProcess process = getProcessFactory().getProcess(name);

        // An existing process with this name is reused as it is; only a missing one is created.
        if (process == null) {
            // Rejects a second occurrence of the same new name within one import tree.
            if (name2ProcMap.containsKey(name)) {
                throw new TranslatableException(
                        "Cannot create two processes with the same name: %1", name);
            }
            // The security resource is built from this object's teamMappings, so the new process
            // starts with those teams.
            SecurityResource resource = createSecurityResource(SecuredPersistentProcess.class,
                    getProcessFactory(), submittedJson, "teamMappings", name);
            /// first pass, just create the process
            process = getProcessFactory().createProcess(name, resource);
            // Marks the JSON so that the second pass knows this import created the process.
            submittedJson.put("justCreated", true);

        }
        // name2ProcMap keeps the last process recorded for each name.
        name2ProcMap.put(name, process);

        // store the process and corresponding conf
        proc2Conf.put(process, submittedJson);

        // import linked processes recursively
        JSONArray procArray = submittedJson.optJSONArray(LINKED_PROCESSES);
        // Recursion follows the linkedProcesses nesting that export produces, depth first.
        if (procArray != null) {
            for (int i = 0; i < procArray.length(); i++) {
                createProcessObjectsIfNeccessary(procArray.getJSONObject(i), proc2Conf, name2ProcMap);
            }
        }
    }

    /**
     * Import a property to a property sheet.
     * @param propSheet
     * @param propJson
     */
    private void importProperties(PropSheet propSheet, JSONArray propJson) throws Exception {
        // Delegates the whole property import to PropSheetResource.
        PropSheetResource.getInstance().importProperties(propSheet, propJson);
    }

    /**
     * Import a PropertyDef to a PropertySheetDef.
     * @param sheetDef
     * @param propDefJson
     * @param isUpgrade
     */
    private void importPropertyDefs(PropSheetDef sheetDef, JSONArray propDefJson, boolean isUpgrade) throws JSONException {
        // The flag received here is the justCreated marker from updateProcess.
        PropDefResource.getInstance().importPropertyDefs(sheetDef, propDefJson, isUpgrade);
    }

    /**
     * Import the webhooks associated to a process.
     *
     * @param webhookJsonArr - json containing the webhooks
     * @param process - process to import the webhooks
     */
    private void importWebhooks(JSONArray webhookJsonArr, SecuredPersistentProcess process) throws Exception {
        // Reconciles the process's webhooks with the imported list: matching existing webhooks are
        // kept, missing ones are created and the rest are deleted.
        final ProcessWebhookFactory processWebhookFactory = FactoryLookup.getProcessWebhookFactory();

        final List<ProcessWebhook> existingWebhooks = new ArrayList<>(
                processWebhookFactory.getWebhooksForProcess(process));
        // Starts as every existing webhook, so a null array removes them all.
        List<ProcessWebhook> webhooksToRemove = existingWebhooks;
        
        if (webhookJsonArr != null) {
            final List<ProcessWebhook> importedWebhooks = new ArrayList<>();

            for (int i = 0; i < webhookJsonArr.length(); i++) {
                final JSONObject obj = webhookJsonArr.getJSONObject(i);

                // The url must parse as a java.net.URL; a malformed value throws
                // MalformedURLException and aborts the import.
                final URL url = new URL(JSONUtilities.getStringFromJsonObject(obj, "url"));
                
                final JSONObject webhookTemplateJson = 
                		JSONUtilities.getJsonObjectFromJsonObject(obj, "webhookTemplate");
                // A null template ends the import with an error naming both the process and the
                // referenced template.
                final WebhookTemplate webhookTemplate= new WebhookTemplateCLIResource()
                        .importWebhookTemplate(webhookTemplateJson);

                if (webhookTemplate == null) {
                    final String webhookTemplateName = 
                            JSONUtilities.getStringFromJsonObject(webhookTemplateJson, "name");
                    throw new TranslatableException(
                        "A webhook for the generic process (%s) references a webhook template (%s) which does not exist.", 
                        process.getName(),
                        webhookTemplateName);
                }

                // Reuses an existing webhook with the same url and template; the supplier creates
                // a new one only when none matches.
                final ProcessWebhook webhook = ProcessWebhook.getOrCreateMatchingWebhook(
                        existingWebhooks, 
                        url.toString(), 
                        webhookTemplate, 
                        () -> processWebhookFactory.createProcessWebhook(url, webhookTemplate, process));
                importedWebhooks.add(webhook);
            }

            // Drops from the delete list every webhook that the import kept or created.
            webhooksToRemove = ProcessWebhook.removeMatching(webhooksToRemove, importedWebhooks);
        }
        
        for (ProcessWebhook webhook : webhooksToRemove) {
        		processWebhookFactory.deleteProcessWebhook(webhook);
        }
    }

    @Override
    protected UDSecured getSecuredById(UUID id) {
        // Security lookups by id go through the helper.
        return getProcessResourceHelper().getSecuredById(id);
    }

    @GET
    @Path("{processType}/{processId}/propContext")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getFullPropertyContextNamesForProcess(@PathParam("processType") String processType,
            @PathParam("processId") UUID processId, @QueryParam("name") String filterString) throws Exception {
        // Returns an empty object when the helper finds no property context.
        JSONObject result = new JSONObject();
        // Names are copied through a set into a list and sorted alphabetically, so keys zeta and
        // alpha come back as alpha then zeta; prefixes keep the order the context gives.
        Set<String> uniqueNames = new HashSet<>();
        List<String> propertyNames = new ArrayList<>();

        PropertyContext propContext = getProcessResourceHelper().getFullPropertyContextNamesForProcess(processType, processId);

        if (propContext != null) {
            uniqueNames.addAll(propContext.getPropertyResolutionMap().keySet());
            propertyNames.addAll(uniqueNames);
            Collections.sort(propertyNames);

            result.put("properties", buildPropertyNameArray(propertyNames));
            result.put("prefixes", buildPropertyNameArray(propContext.getPropertyPrefixes()));
        }

        return result;
    }

    /**
     * Wraps each name in an object with a single name field, preserving list order.
     */
    protected JSONArray buildPropertyNameArray(List<String> propNames) throws JSONException {
        JSONArray result = new JSONArray();
        for (String prop : propNames) {
            JSONObject temp = new JSONObject();
            temp.put("name", prop);
            result.put(temp);
        }
        return result;
    }

    /**
     * Imports or reuses one process according to upgradeType and returns the process stored under
     * the final name, which differs from the submitted name only for CREATE_NEW_IF_EXISTS.
     */
    public SecuredPersistentProcess importProcessForUpgradeType(ProcessUpgradeType upgradeType,
            JSONObject processJson, JSONObject parentJson) throws Exception {
        final String procName = JSONUtilities.getStringFromJsonObject(processJson, "name");
        // Remembers the caller, so that identity can be restored after the system-user lookup.
        final SecurityUser currentUser = UserLookup.getUser();

        SecuredPersistentProcess proc = null;
        try {
            // The existence check runs as the system user, so a process the caller cannot see is
            // still found; the finally block restores the caller even if the lookup throws.
            UserLookup.setUser(UserLookup.getSystemUser());
            proc = getProcessFactory().getProcess(procName);
        }
        finally {
            UserLookup.setUser(currentUser);
        }

        String newProcName = procName;

        final String PROCESS_NAME_KEY = "processName";

        switch (upgradeType) {
            case FAIL_IF_EXISTS:
                if (proc != null) {
                    throw new TranslatableException("Process '%s' exists!", procName);
                }

                // Imports as a new process; importProcessFromJSON repeats the existence check
                // under the caller's identity.
                importProcessFromJSON(processJson, false);
                break;

            case FAIL_IF_DOESNT_EXIST:
                if (proc == null) {
                    throw new TranslatableException("Process '%s' doesn't exists!", procName);
                }

                // the lookup above ran as the system user, so check read access for the actual user
                proc.assertRead();

                // Imports as an upgrade, which also requires Edit Basic Settings on the process.
                importProcessFromJSON(processJson, true);
                break;

            case CREATE_NEW_IF_EXISTS:
                if (proc != null) {
                    // Appends a random UUID to make the name unique, so Deploy becomes Deploy
                    // followed by 36 UUID characters, and passes the old and new names to
                    // changeValue for the processName key in parentJson.
                    newProcName = procName + UUID.randomUUID().toString();
                    processJson.put("name", newProcName);
                    JSONUtilities.changeValue(PROCESS_NAME_KEY, procName, newProcName, parentJson);
                }

                importProcessFromJSON(processJson, false);
                break;

            case UPGRADE_IF_EXISTS:
                // An existing process is upgraded in place; otherwise a new one is created.
                if (proc != null) {
                    importProcessFromJSON(processJson, true);
                }
                else {
                    importProcessFromJSON(processJson, false);
                }
                break;

            case USE_EXISTING_IF_EXISTS:
                // A missing process is created; an existing one is left untouched.
                if (proc == null) {
                    importProcessFromJSON(processJson, false);
                }
                else {
                    // the lookup above ran as the system user, so check read access for the actual user
                    proc.assertRead();
                }
                break;

            default:
                // Covers any constant without a case above; a null upgradeType throws
                // NullPointerException at the switch instead.
                throw new TranslatableException("Got a unknown upgrade type: " + upgradeType);
        }

        // Re-fetched under the caller's own identity, by the possibly changed name.
        proc = getProcessFactory().getProcess(newProcName);
        return proc;
    }

    private ComponentProcessFactory getComponentProcessFactory() {
        return FactoryLookup.getComponentProcessFactory();
    }

    private ProcessFactory getProcessFactory() {
        return FactoryLookup.getProcessFactory();
    }

    /**
     * Returns a new helper instance on every call rather than a shared one.
     */
    ProcessResourceHelper getProcessResourceHelper() {
        return new ProcessResourceHelper();
    }
}
