/*
 * Serves the REST endpoints under "externalApprovalProcess" for listing, reading, saving,
 * deleting, exporting and importing external approval processes, along with their activity graphs
 * and property definitions. Lookups go through the factory from FactoryLookup. Saves go through
 * ExternalApprovalProcessResourceHelper, and property-definition work goes through
 * PropSheetDefResource. Export and import mirror each other: export nests every linked generic
 * process under "linkedProcesses", and import saves the approval process first and then imports
 * each nested entry through ProcessResource. The overload that takes an Environment and an upgrade
 * type picks create, update, rename or reuse by process name, then assigns the result to that
 * environment.
 */
package com.torrotix.ds.web.rest.process;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.web.param.PropSheetDefParam;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.air.property.web.rest.PropSheetDefResource;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.commons.web.filter.yaml.YamlTranslationHelper;
import com.torrotix.commons.webext.util.JSONOutputFormatter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplateFactory;
import com.torrotix.ds.subsys.process.ExternalApprovalProcess;
import com.torrotix.ds.subsys.process.ExternalApprovalProcessFactory;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.web.cli.rest.deploy.ExternalApprovalProcessResourceHelper;
import com.torrotix.ds.web.cli.rest.deploy.ProcessResourceHelper;
import com.torrotix.ds.web.cli.rest.deploy.PropSheetDefAPIHelper;
import com.torrotix.ds.web.param.deploy.ExternalApprovalProcessParam;
import com.torrotix.ds.web.rest.security.SecuredResource;
import com.torrotix.ds.web.rest.workflow.ActivityResource;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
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
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * REST layer controller for external approval processes configuration.
 */
@Path("externalApprovalProcess")
public class ExternalApprovalProcessResource extends SecuredResource<ExternalApprovalProcess> {

    /**
     * Used only by getProcess; every other path builds a fresh helper through
     * getProcessResourceHelper.
     */
    private ExternalApprovalProcessResourceHelper externalApprovalProcessResourceHelper =
        new ExternalApprovalProcessResourceHelper();
    
    /**
     * JSON key written by export and read back by import, so both sides must keep using this one
     * constant.
     */
    static final String LINKED_PROCESSES = "linkedProcesses";
    
    /**
     * getInstance always returns this one object, built when the class loads with a new
     * YamlTranslationHelper.
     */
    private static ExternalApprovalProcessResource instance = new ExternalApprovalProcessResource();

    /**
     * Needed by import and upgrade to detect YAML uploads and turn them into JSON; the constructor
     * rejects null.
     */
    private final YamlTranslationHelper yaml;

    /**
     * @return the shared instance of this resource.
     */
    public static ExternalApprovalProcessResource getInstance() {
        return instance;
    }

    /**
     * Default constructor.
     */
    public ExternalApprovalProcessResource() {
        this(new YamlTranslationHelper());
    }

    /**
     * Constructor for mocking purposes
     * @param yaml The mock translation helper
     */
    ExternalApprovalProcessResource(YamlTranslationHelper yaml) {
        this.yaml = yaml;
        yaml.getClass(); // fails fast on a null helper
    }

    /**
     * Returns the same factory as getExternalApprovalFactory, but only the upgrade-type import
     * path uses it; being package-private, a subclass in this package can override it.
     */
    ExternalApprovalProcessFactory getProcessFactory() {
        return FactoryLookup.getExternalApprovalFactory();
    }

    /**
     * Resolves an id to the process through the external approval factory so the secured base
     * class has an object to check.
     */
    @Override
    protected UDSecured getSecuredById(UUID id) {
        return getExternalApprovalFactory().getProcess(id);
    }

    ExternalApprovalProcessFactory getExternalApprovalFactory() {
        return FactoryLookup.getExternalApprovalFactory();
    }

    /**
     * @return an array of all the active processes.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAllProcesses() throws Exception {
        // Each process in the factory's full list is rendered with only the BASIC and SECURITY
        // formatters.
        return toJSON(
                getExternalApprovalFactory().getAllProcesses(),
                new JSONOutputFormatter[] { JSONOutputType.BASIC, JSONOutputType.SECURITY });
    }

    /**
     * Returns the ExternalApprovalProcess by given id.
     *
     * @param processId the process id to be returned.
     * @return External Approval Process of the given id.
     */
    @GET
    @Path("/{processId}/{version}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getProcess(
                @PathParam("processId") UUID processId,
                @PathParam("version") Integer version) throws Exception {
        // Unlike getPropDefs, this lookup goes through the helper's plugin-upgrade path, and the
        // result is rendered with every formatter (ALL).
        ExternalApprovalProcess process = externalApprovalProcessResourceHelper
                .getProcessWithPluginUpgrade(processId, version);
        return toJSON(process, JSONOutputType.ALL);
    }

    @GET
    @Path("{processId}/{version}/propDefs")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getPropDefs(@PathParam("processId") UUID processId,
            @PathParam("version") Integer version) throws Exception {
        // Uses the version from the path, so callers can read property definitions of an older
        // version.
        ExternalApprovalProcess process = getExternalApprovalFactory().getProcess(processId,
                version);

        return getPropSheetDefResource().getPropDefs(process.getPropSheetDef());
    }
    
    /**
     * Save property definitions of a process.
     *
     * @param processParam the process whose property definitions should be saved
     * @param json the batch of property definitions
     * @return the response of the batch update
     */
    @PUT
    @Path("/{processId}/savePropDefValuesFromBatch")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateAllPropDefFromBatch(
            @PathParam("processId") ExternalApprovalProcessParam processParam,
            JSONObject json) throws Exception {
        ExternalApprovalProcess process = processParam.getValue();
        // The permission check runs before any batch content is touched, so a caller without
        // "Manage Properties" changes nothing.
        process.assertAction("Manage Properties");

        PropSheetDefAPIHelper helper = PropSheetDefAPIHelper.getInstance();
        // "processVersion" is passed to the helper as a key name alongside the raw batch JSON.
        return helper.updateAllPropDefFromBatchString(process, "processVersion", json);
    }

    /**
     * Saves the given process
     *
     * @param input JSON string describing the process
     * @return the new process' JSON representation
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject saveProcess(String input) throws Exception {
        // The whole body is parsed as one JSON object; the helper's saveProcess creates or updates
        // the process, and the response adds LINKED data to BASIC.
        JSONObject submittedJson = new JSONObject(input);
        ExternalApprovalProcess process = getProcessResourceHelper().saveProcess(submittedJson);
        return toJSON(process, JSONOutputType.BASIC, JSONOutputType.LINKED);
    }

    /**
     * Saves the given activity graph to the given process' version
     * @param input JSON string describing the root activity
     * @return the response of the save; an exception on error
     */
    @PUT
    @Path("{processId}/activities")
    @Produces(MediaType.APPLICATION_JSON)
    public Response saveActivities(@PathParam("processId") UUID processId,
            @HeaderParam("processVersion") int processVersion, String input) throws Exception {
        JSONObject rootActivityJson = new JSONObject(input);
        // The graph is parsed here only so the trivial-approval check can run; the save that
        // follows takes the raw input string again. A missing processVersion header binds as 0,
        // because the parameter is a primitive int.
        Activity rootActivity = ActivityResource.getInstance().fromJSON(rootActivityJson);
        getProcessResourceHelper().checkForTrivialApproval(rootActivity);

        return getProcessResourceHelper().saveActivities(processId, processVersion, input);
    }

    /**
     * Saves the given property definition.
     * 
     * @param processId ID of the process to which the given prop def should be added
     * @param input JSON string describing the prop def
     * @return the given process with the new prop def
     */
    @PUT
    @Path("{processId}/propDefs")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject savePropDef(@PathParam("processId") UUID processId, String input) 
            throws Exception {
        // This lookup has no version, and the permission check happens before the body is parsed.
        ExternalApprovalProcess process = getExternalApprovalFactory().getProcess(processId);
        process.assertAction("Manage Properties");
        
        JSONObject submittedJson = new JSONObject(input);
        // optInt yields 0 when "processVersion" is missing or not numeric, so such a request
        // targets version 0.
        int processVersion = submittedJson.optInt("processVersion");
        
        // Save the prop def
        getProcessResourceHelper().setPropDef(process, processVersion, submittedJson);
        // Renders the process object loaded above, using the default formatters.
        return toJSON(process);
    }

    @DELETE
    @Path("/{processId}/propDefs")
    public void deletePropDef(
            @HeaderParam("processVersion") int processVersion,
            @PathParam("processId") UUID processId, @QueryParam("propName") String propName) {
        // The version comes from a header and the property name from the query string, and both go
        // straight to the helper.
        getProcessResourceHelper().deletePropDef(processVersion, processId, propName);
    }

    // ---------- delete ----------
    /**
     * @param processParam a process ID
     */
    @DELETE
    @Path("{processId}")
    public void deleteProcess(
            @PathParam("processId") ExternalApprovalProcessParam processParam) {
        ExternalApprovalProcess process = processParam.getValue();
    
        // Templates are checked before environments, so when both are in use the error names only
        // the templates; the process is deleted only when both lists are empty.
        List<Environment> envsInUse = getEnvironmentFactory().get10ForExternalApprovalProcess(process);
        List<EnvironmentTemplate> envTempsInUse =
            getEnvironmentTemplateFactory().getAllForExternalApprovalProcess(process);
        assertNotInUse(envTempsInUse, process);
        assertNotInUse(envsInUse, process);
        process.delete();
    }
    
    /**
     * Tests resolving default HTTP property definition values.
     * 
     * @param processId the process id
     * @param labelFilter value to filter against value label
     * @param range Parameter wrapper hint for JAX-RS
     * @param response HTTP response 
     * @param httpUrl the http url
     * @param httpUsername the username
     * @param httpFormat the format (json, text, xml)
     * @param httpBasePath the http base path
     * @param httpValuePath the http value path
     * @param httpLabelPath the http label path
     * @param httpPassword the password
     * @param propDefName the prop def name
     * @return the values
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
                                           @QueryParam("propDefName") String propDefName)
            throws Exception {
        // Uses the process without a version, wraps its prop sheet def, and hands every HTTP
        // setting from the query string to PropSheetDefResource to try them out.
        SecuredPersistentProcess process = getExternalApprovalFactory().getProcess(processId);
        PropSheetDefParam propSheetDef = new PropSheetDefParam(process.getPropSheetDef());
        
        return getPropSheetDefResource().testDefaultHttpValues(propSheetDef, labelFilter, range, 
                response, httpUrl, httpUsername, httpFormat, httpBasePath, 
                httpValuePath, httpLabelPath, httpPassword, propDefName);
    }

    /**
     * Resolves HTTP property definition values in the current context.
     * 
     * @param processId the process id
     * @param propDefName the property definition name
     * @param labelFilter value to filter against value label
     * @param range Parameter wrapper hint for JAX-RS
     * @param response HTTP response
     * @return the values
     */
    @GET
    @Path("/{processId}/propDefs/resolveHttpValues/{propDefName}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray resolveHttpPropDefValues(
                                        @PathParam("processId") UUID processId,
                                        @PathParam("propDefName") String propDefName,
                                        @QueryParam("label") String labelFilter,
                                        @HeaderParam("Range") String range,
                                        @Context HttpServletResponse response)
            throws Exception {
        // Unlike the test endpoint, this one takes no HTTP settings; it resolves values for the
        // named property definition on the process's prop sheet def.
        SecuredPersistentProcess process = getExternalApprovalFactory().getProcess(processId);
        PropSheetDefParam propSheetDef = new PropSheetDefParam(process.getPropSheetDef());
        
        return getPropSheetDefResource().resolveHttpValues(propSheetDef, propDefName, labelFilter,
                range, response);
    }

    @GET
    @Path("/{processId}/export")
    @Produces(MediaType.APPLICATION_JSON)
    public Response exportProcess(@PathParam("processId") UUID processId) throws Exception {

        ExternalApprovalProcess process = getExternalApprovalFactory().getProcess(processId);

        // The EXPORT formatter is routed through the getExportJSON override below, so the result
        // includes the activity graph, properties, prop defs, team mappings and linked processes.
        JSONObject result = toJSON(process,
                new JSONOutputFormatter[] { JSONOutputType.EXPORT });

        // Pretty-printed with an indent of 4 spaces.
        String stringResult = result.toString(4);
        String name = result.getString("name");
        // The file name is form-encoded, so a process named "My Approval" becomes
        // "My+Approval.json". It appears both as the plain filename and as the UTF-8 filename*
        // form.
        String encodedName = URLEncoder.encode(name + ".json", StandardCharsets.UTF_8);
        return Response.ok(stringResult)
                .header("Pragma", "public")
                .header("Cache-Control", "max-age=0")
                .header("Content-disposition", "attachment; filename=\""
                        + encodedName + "\"; filename*=UTF-8''" + encodedName)
                .build();
    }

    @POST
    @Path("/import")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_HTML)
    public String importProcess(@FormDataParam("file") String input,
            @FormDataParam("file") FormDataBodyPart fileDetail,
            @HeaderParam("X-UCD-Import-Content-Type") String importContentType) throws Exception {

        // If the upload is a yaml file, translate it to json
        if (yaml.isYaml(importContentType)
                || ((fileDetail != null) && yaml.isYaml(fileDetail.getMediaType()))) {
            input = yaml.translateYamlToJson(input);
        }

        JSONObject jsobj = null;
        try {
            JSONObject submittedJson = new JSONObject(input);
            // false marks this as a plain import, and that flag is passed on to every
            // linked-process import.
            ExternalApprovalProcess process = importExternalApprovalProcessFromJson(submittedJson, false);
            jsobj = toJSON(process, JSONOutputType.BASIC);
            jsobj.put("status", "ok");
        }
        catch (Exception e) {
            jsobj = new JSONObject();
            throw createImportError(jsobj, e);
        }

        String result = jsobj.toString();
        // The JSON result is returned as a text/html body wrapped in a textarea element, matching
        // the endpoint's @Produces.
        return "<textarea>" + result + "</textarea>";
    }
    
    @POST
    @Path("/upgrade")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_HTML)
    public String upgradeProcess(@FormDataParam("file") String input,
            @FormDataParam("file") FormDataBodyPart fileDetail,
            @HeaderParam("X-UCD-Import-Content-Type") String importContentType) throws Exception {

        // Uses the same YAML detection and translation as importProcess.
        if (yaml.isYaml(importContentType)
                || ((fileDetail != null) && yaml.isYaml(fileDetail.getMediaType()))) {
            input = yaml.translateYamlToJson(input);
        }

        JSONObject jsobj = null;
        try {
            JSONObject submittedJson = new JSONObject(input);
            String procName = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
            // Matches by name; when a process of that name exists, its id is written into the JSON
            // as "existingId" so the save updates it instead of creating another.
            ExternalApprovalProcess existingProc = getExternalApprovalFactory().getProcess(procName);
            if (existingProc != null) {
                submittedJson.put("existingId", existingProc.getId());
            }
            // true marks this as an upgrade, and linked processes are imported with the same flag.
            ExternalApprovalProcess process = importExternalApprovalProcessFromJson(submittedJson, true);
            jsobj = toJSON(process, JSONOutputType.BASIC);
            jsobj.put("status", "ok");
        }
        catch (Exception e) {
            jsobj = new JSONObject();
            throw createImportError(jsobj, e);
        }

        String result = jsobj.toString();
        return "<textarea>" + result + "</textarea>";
    }

    /**
     * An empty list does nothing. Otherwise display names are joined with ", ", so two
     * environments give "Dev (App1), QA (App1)", and the exception names the process.
     */
    private void assertNotInUse(List<?> envs, ExternalApprovalProcess process) {
        if (!envs.isEmpty()) {
            final StringBuilder envstr = new StringBuilder();
            envs.stream().forEach(e -> {
                if (envstr.length() > 0) {
                    envstr.append(", ");
                }
                envstr.append(environmentDisplayName(e));
            });
            throw new TranslatableException("Cannot delete External Approval Process %s because " + 
                    "the following Environments or Environment Templates still use it: %s", 
                    process.getName(), envstr.toString());
        }
    }

    /**
     * Environments show as "name (application name)" and templates as "name (application template
     * name)"; any other object yields an empty string.
     */
    private String environmentDisplayName(Object env) {
    
        if (env instanceof Environment) {
            Environment e = (Environment) env;
            return String.format("%s (%s)", e.getName(), e.getApplication().getName());
        }
        else if (env instanceof EnvironmentTemplate) {
            EnvironmentTemplate et = (EnvironmentTemplate) env;
            return String.format("%s (%s)", et.getName(), et.getApplicationTemplate().getName());
        }
        return "";
    }

    @Override
    protected JSONObject getBasicJSON(ExternalApprovalProcess target) throws Exception {
        // The basic view comes from a fresh ProcessResourceHelper, while the extended view uses
        // the external approval helper.
        return new ProcessResourceHelper().getBasicJSON(target);
    }

    @Override
    protected JSONObject getExtendedJSON(ExternalApprovalProcess target) throws Exception {
        return getProcessResourceHelper().getExtendedJSON(target);
    }

    @Override
    protected JSONObject getExportJSON(ExternalApprovalProcess process) throws Exception {
        // The set starts with the process itself, so a linked process that links back to it is not
        // exported again.
        Set<SecuredPersistentProcess> set = new HashSet<SecuredPersistentProcess>();
        set.add(process);
        return getExportJSON(process, set);
    }

    @SuppressWarnings("deprecation")
    private JSONObject getExportJSON(ExternalApprovalProcess target,
                                     Set<SecuredPersistentProcess> alreadySeen) throws Exception {
        // The base export JSON is extended here. The name is trimmed, and a null name becomes an
        // empty string.
        JSONObject result = super.getExportJSON(target);
        result.put("name", StringUtils.trimToEmpty(target.getName()));
        result.put("description", target.getDescription());
    
        ActivityGraph graph = target.getActivityGraph();
        Activity activity = graph.getRootActivity();
        // rootActivity is written only when the graph has a root, so an import must accept JSON
        // without it.
        if (activity != null) {
            result.put("rootActivity", ActivityResource.getInstance().toJSON(activity, true));
        }

        PropSheet propSheet = target.getPropSheet();
        if (propSheet != null) {
            // Only the "properties" member of the prop sheet's export JSON is kept, not the
            // wrapper object.
            result.put("properties", PropSheetResource.getInstance()
                    .toJSON(propSheet, new JSONOutputFormatter[] { JSONOutputType.EXPORT })
                    .get("properties"));
        }

        PropSheetDef propSheetDef = target.getPropSheetDef();
        if (propSheetDef != null) {
            result.put("propDefs", PropDefResource.getInstance()
                 .toJSON(propSheetDef.getPropDefList(), 
                         new JSONOutputFormatter[] { JSONOutputType.EXPORT}));
        }

        result.put("teamMappings", getTeamMappings(target));
        
        // The shared alreadySeen set is passed down so the whole recursive export writes each
        // process at most once.
        result.put(LINKED_PROCESSES, exportLinkedProcesses(target, alreadySeen));
 
        return result;
    }
    
    private JSONArray exportLinkedProcesses(SecuredPersistentProcess gpc, 
                             Set<SecuredPersistentProcess> alreadySeen) 
                             throws Exception {
        Set<SecuredPersistentProcess> list = gpc.getLinkedGenericProcesses();
        JSONArray result = new JSONArray();
        for (SecuredPersistentProcess proc : list) {
            // add returns false for a process already seen, which breaks cycles and drops
            // duplicates. Each new linked process must pass assertRead before it is exported, and
            // its own links are walked depth-first with the same set.
            if (alreadySeen.add(proc)) {
                proc.assertRead();
                result.put(new ProcessResource().getExportJSON(proc, alreadySeen));
            }
        }
    
        return result;
    }

    /**
     * Looks the process up by the name in the JSON, chooses an action by upgrade type, then
     * assigns the result to env. Only TranslatableException is rewrapped with the environment
     * name; other exceptions propagate unchanged.
     */
    public void importExternalApprovalProcessFromJson(JSONObject json, Environment env, 
            ProcessResource.ProcessUpgradeType processUpgradeType, boolean isUpgrade) throws Exception {
        try {
            String procName = JSONUtilities.getStringFromJsonObject(json, "name");
            ExternalApprovalProcess existingProc = getProcessFactory().getProcess(procName);
            ExternalApprovalProcess proc;
            switch (processUpgradeType) {
                // Refuses to import when a process with that name already exists.
                case FAIL_IF_EXISTS :
                    if (existingProc != null) {
                        throw new TranslatableException("Process '%s' exists!", procName);
                    }
                    proc = importExternalApprovalProcessFromJson(json, isUpgrade);
                    break;
                // Requires an existing process, points the save at it through "existingId", and
                // checks read access before importing.
                case FAIL_IF_DOESNT_EXIST :
                    if (existingProc == null) {
                        throw new TranslatableException("Process '%s' doesn't exists!", procName);
                    }
                    json.put("existingId", existingProc.getId());
                    existingProc.assertRead();
                    proc = importExternalApprovalProcessFromJson(json, isUpgrade);
                    break;
                // Adds a random UUID straight after the name with no separator, so "Approve"
                // becomes "Approve" followed by a 36-character UUID, and a new process is created.
                case CREATE_NEW_IF_EXISTS :
                    if (existingProc != null) {
                        String newProcName = procName + UUID.randomUUID().toString();
                        json.put("name", newProcName);
                    }
                    proc = importExternalApprovalProcessFromJson(json, isUpgrade);
                    break;
                // Updates the existing process when there is one; otherwise a new process is
                // created.
                case UPGRADE_IF_EXISTS :
                    if (existingProc != null) {
                        json.put("existingId", existingProc.getId());
                    }
                    proc = importExternalApprovalProcessFromJson(json, isUpgrade);
                    break;
                // Reuses an existing process unchanged, checking only read access; the JSON is
                // imported only when no process has that name.
                case USE_EXISTING_IF_EXISTS :
                    if (existingProc == null) {
                        proc = importExternalApprovalProcessFromJson(json, isUpgrade);
                    }
                    else {
                        existingProc.assertRead();
                        proc = existingProc;
                    }
                    break;
                    // Reached only by a constant not handled above; it fails the import instead of
                    // leaving proc unassigned.
                    default:
                        throw new TranslatableException("Got a unknown upgrade type: "
                                + processUpgradeType);
            }
            env.setExternalApprovalProcess(proc);
        }
        catch (TranslatableException e) {
        	// Keeps the original exception as the cause and puts the environment name in front of
        	// its message.
        	throw new TranslatableException("Error importing external approval process for "
        			+ "environment %s: %s", e, env.getName(), e.getMessage());
        }
    }

    protected ExternalApprovalProcess importExternalApprovalProcessFromJson(JSONObject json, boolean isUpgrade)
            throws Exception {
        // The approval process is saved before any linked process is imported, and "existingId" in
        // the JSON decides whether the save updates or creates.
        ExternalApprovalProcess proc = getProcessResourceHelper().saveProcess(json);

        JSONArray linkedProcessesJson = json.optJSONArray(LINKED_PROCESSES);
        if (linkedProcessesJson != null) {
            for (int i = 0; i < linkedProcessesJson.length(); i++) {
                JSONObject linkedProcJson = linkedProcessesJson.getJSONObject(i);
                // The processes returned by these imports are discarded; only the approval process
                // goes back to the caller.
                ProcessResource.getInstance().importProcessFromJSON(linkedProcJson, isUpgrade, false);
    
            }
        }
        return proc;
    }

    PropSheetDefResource getPropSheetDefResource() {
        return PropSheetDefResource.getInstance();
    }

    ExternalApprovalProcessResourceHelper getProcessResourceHelper() {
        // A new helper is created on each call instead of reusing the field, and the method is
        // package-private so a subclass in this package can supply another.
        return new ExternalApprovalProcessResourceHelper();
    }

    private EnvironmentFactory getEnvironmentFactory() {
        return FactoryLookup.getEnvironmentFactory();
    }

    private EnvironmentTemplateFactory getEnvironmentTemplateFactory() {
        return FactoryLookup.getEnvironmentTemplateFactory();
    }
}
