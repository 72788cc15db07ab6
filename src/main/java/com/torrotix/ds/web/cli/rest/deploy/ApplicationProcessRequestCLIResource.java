/*
 * Exposes REST endpoints under the applicationProcessRequest path for submitting, repeating,
 * listing, counting and inspecting application process requests, delegating most work to the
 * shared resource and factory objects it is given. A submission is parsed from raw JSON, its names
 * or IDs are resolved to entities, and it is validated and rewritten into an ID-based JSON body
 * with version selectors, which goes to the application resource's submitProcessRequest. Status
 * lookups first look for a workflow trace and, if there is none, derive a status from the
 * request's approval, calendar entry and fault state. Read endpoints call assertRead on the loaded
 * request before returning any data, and the count endpoint checks a settings permission first.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefTree;
import com.torrotix.air.property.web.rest.PropSheetDefTreeResource;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.air.workflow.trace.WorkflowMetadata;
import com.torrotix.air.workflow.trace.WorkflowTrace;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.util.json.JettisonUtils;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntry;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.VersionResolver;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequestStatus;
import com.torrotix.ds.subsys.deploy.workflow.WorkflowFactory;
import com.torrotix.ds.subsys.deploy.workflow.trace.FilteredAnalysis;
import com.torrotix.ds.subsys.deploy.workflow.trace.FilteredFailureAnalysis;
import com.torrotix.ds.subsys.deploy.workflow.trace.PluginCommandTraceAnalyzer;
import com.torrotix.ds.subsys.deploy.workflow.trace.RunComponentProcessTraceAnalyzer;
import com.torrotix.ds.subsys.deploy.workflow.trace.TraceAnalyzer;
import com.torrotix.ds.subsys.deploy.workflow.trace.TraceAnalyzerRegistry;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.request.ApplicationProcessRequestFactory;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.ds.web.cli.JSONResolver;
import com.torrotix.ds.web.param.deploy.ApplicationParam;
import com.torrotix.ds.web.param.deploy.ApplicationProcessRequestParam;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.deploy.VersionParam;
import com.torrotix.ds.web.rest.config.ApplicationResource;
import com.torrotix.ds.web.rest.runtime.ApplicationProcessRequestResource;
import com.torrotix.ds.web.rest.workflow.WorkflowTraceResource;
import com.torrotix.ds.web.util.Validation;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Hidden;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Stream;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/applicationProcessRequest")
@Summary("Resources for requesting application processes.")
public class ApplicationProcessRequestCLIResource
{
    /**
     * Sample request body built once at class load and named by the Template annotations on the
     * submit endpoints; it documents the accepted keys, such as application, environment, versions
     * and date, and is never read by the request logic itself.
     */
    public static final JSONObject REQUEST_JSON_TEMPLATE;

    /**
     * Loads request lists and counts for the list and count endpoints; set once in the constructor
     * and must not be null.
     */
    private ApplicationProcessRequestFactory applicationProcessRequestFactory;
    /**
     * Supplies workflow traces by trace ID for the status endpoint.
     */
    private WorkflowFactory workflowFactory;
    /**
     * Maps a trace's root activity to the TraceAnalyzer that reports whether it failed.
     */
    private TraceAnalyzerRegistry traceAnalyzerRegistry;
    /**
     * Receives the rewritten, ID-based submission in requestApplicationProcess.
     */
    private ApplicationResource applicationResource;
    /**
     * Handles repeat requests and JSON rendering of requests for the list and info endpoints.
     */
    private ApplicationProcessRequestResource applicationProcessRequestResource;
    /**
     * Flattens property definition trees so fillDefaultValues can read each property's name and
     * default value.
     */
    private PropSheetDefTreeResource propSheetDefTreeResource;
    /**
     * Builds the activity trace JSON returned by getApplicationProcessExecution.
     */
    private WorkflowTraceResource workflowTraceResource;

    @Context
    UriInfo uriInfo;
    
    /**
     * Runs once when the class is loaded, so every use of the template sees the same object.
     */
    static
    {
        try
        {
            REQUEST_JSON_TEMPLATE = new JSONObject()
                .put("application", "Application name or ID")
                .put("description", "Description (Optional)")
                .put("applicationProcess", "Application process name or ID")
                .put("environment", "Environment name or ID")
                .put("snapshot", "Snapshot name or ID (Optional)")
                .put("onlyChanged", "Specify false to force deployment of versions that are already in the inventory (Optional)")
                .put("description", "Description for the request (Optional)")
                .put("date", "Date and time to schedule the process for. (Optional) Supports unix timecodes or the format yyyy-mm-dd HH:mm")
                .put("recurrencePattern", "To make a scheduled process recur, specify 'D' (daily), 'W' (weekly), or 'M' (monthly). (Optional)")
                .put("properties", new JSONObject()
                                        .put("Property name", "Property value (Optional)"))
                .put("versions",
                        new JSONArray().put(
                                new JSONObject()
                                    .put("version", "Version name or ID (Repeat as necessary. Not used with snapshots)")
                                    .put("component", "Component name or ID for the version, if you are using version name instead of ID.")))
                .put("post-deploy-put-url", "The URL that the post-deploy-message is PUT to. (Optional)")
                .put("post-deploy-message", "The body of the PUT message. You can use the variable ${p:finalStatus}, which holds the state of the process. The possible states are:Success, Failure, Approval Rejected, Awaiting Approval, Running, Scheduled, Cancelled, and Unknown. (Optional)");
        }
        catch (JSONException e)
        {
            // A JSONException from put is a checked exception, so it is wrapped here; if it were
            // thrown, class initialization would fail and the class could not be used.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a new instance on every call, wired to the default factories and resources; no
     * instance is cached here.
     */
    public static ApplicationProcessRequestCLIResource getInstance()
    {
        return new ApplicationProcessRequestCLIResource();
    }

    public ApplicationProcessRequestCLIResource()
    {
        // Gets each dependency from its lookup or singleton accessor and passes them to the full
        // constructor, so both constructors end with the same null checks.
        this(
                FactoryLookup.getApplicationProcessRequestFactory(),
                FactoryLookup.getWorkflowFactory(),
                TraceAnalyzerRegistry.getInstance(),
                ApplicationResource.getInstance(),
                ApplicationProcessRequestResource.getInstance(),
                PropSheetDefTreeResource.getInstance(),
                WorkflowTraceResource.getInstance());
    }

    /**
     * Takes every dependency explicitly, so a caller can supply its own implementations in place
     * of the global lookups.
     */
    public ApplicationProcessRequestCLIResource(ApplicationProcessRequestFactory applicationProcessRequestFactory,
            WorkflowFactory workflowFactory, TraceAnalyzerRegistry traceAnalyzerRegistry,
            ApplicationResource applicationResource,
            ApplicationProcessRequestResource applicationProcessRequestResource,
            PropSheetDefTreeResource propSheetDefTreeResource,
            WorkflowTraceResource workflowTraceResource)
    {
        this.applicationProcessRequestFactory = applicationProcessRequestFactory;
        // Calling getClass on a null reference throws NullPointerException, so each of these calls
        // makes construction fail at once when a dependency is missing, not later inside a
        // request.
        this.applicationProcessRequestFactory
                .getClass();
        this.workflowFactory = workflowFactory;
        this.workflowFactory
                .getClass();
        this.traceAnalyzerRegistry = traceAnalyzerRegistry;
        this.traceAnalyzerRegistry
                .getClass();
        this.applicationResource = applicationResource;
        this.applicationResource
                .getClass();
        this.applicationProcessRequestResource = applicationProcessRequestResource;
        this.applicationProcessRequestResource
                .getClass();
        this.propSheetDefTreeResource = propSheetDefTreeResource;
        this.propSheetDefTreeResource
                .getClass();
        this.workflowTraceResource = workflowTraceResource;
        this.workflowTraceResource
                .getClass();
    }

    @GET
    @Path("/{request}")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get an application process request's activity trace.")
    @SuppressWarnings("unchecked")
    public JSONObject getApplicationProcessExecution(
            @Required
            @Description("The ID of the application process request.")
            @PathParam("request") ApplicationProcessRequestParam applicationProcessRequestParam)
                    throws Exception
    {
        // getValue resolves the path value to a request, and assertRead enforces read access
        // before anything is returned.
        ApplicationProcessRequest request = applicationProcessRequestParam.getValue();
        request.assertRead();
        // The trace lookup takes the raw path text parsed as a UUID, not the resolved request's
        // ID, so this step depends on the caller passing the request ID in UUID form.
        UUID id = UUIDUtil.fromString(applicationProcessRequestParam.getOriginalParam());

        return workflowTraceResource.getApplicationProcessExecution(id);
    }
    @PUT
    @Path("/request")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Run an application process")
    @Template("REQUEST_JSON_TEMPLATE")
    @Hidden("Compatibility with legacy endpoint only. Use HTTP POST instead.")
    public JSONObject requestApplicationProcessPut(String input) throws Exception {
        // Legacy PUT form of the submit endpoint; it runs the same code path as the POST and gives
        // the same response.
        return requestApplicationProcess(input);
    }
    
    @POST
    @Path("/request")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Run an application process")
    @Description("A version may be set to 'latest' to deploy the latest version of that component.")
    @Template("REQUEST_JSON_TEMPLATE")
    public JSONObject requestApplicationProcess(String input) throws Exception
    {
        // Builds forwardedJson from submittedJson: names are resolved to IDs, defaults and dates
        // are normalised, and versions become componentId and versionSelector pairs before the
        // whole object is passed to submitProcessRequest.
        JettisonUtils utils = JettisonUtils.INSTANCE;
        // Taken before any parsing or validation, so the time recorded for the submission is the
        // moment the call arrived.
        Date requestTime = new Date();
        JSONObject submittedJson = new JSONObject(input);
        JSONObject forwardedJson = new JSONObject();

        // Resolve id's
        JSONResolver resolver = new JSONResolver(submittedJson);
        // The resolver accepts each entity as a name or an ID; the snapshot is optional, while the
        // application, process and environment are enforced just below.
        Application application = resolver.getApplication();
        ApplicationProcess applicationProcess = resolver.getApplicationProcess();
        Environment environment = resolver.getEnvironment();
        Snapshot snapshot = resolver.getSnapshot();

        // Required values
        Validation.require(application, "application");
        Validation.require(applicationProcess, "applicationProcess");
        Validation.require(environment, "environment");

        String description = utils.optString(submittedJson, "description");
        // Default to true
        Object onlyChangedObj = utils.opt(submittedJson, "onlyChanged");
        // Objects.toString turns a missing value into "true", and parseBoolean returns true only
        // for the text "true" in any case, so "TRUE" or a JSON true gives true, while "yes" or 1
        // gives false.
        boolean onlyChanged = Boolean.parseBoolean(Objects.toString(onlyChangedObj, "true"));
        // Returns the caller's properties with process defaults and the post-deploy settings
        // merged in; see getPropertiesJson.
        JSONObject properties = getPropertiesJson(submittedJson, application, environment, snapshot, applicationProcess);
        JSONObject externalSecretStoreProperties = utils.optObject(submittedJson, "externalSecretStoreProperties");

        String dateString = utils.optString(submittedJson, "date");
        String recurrencePattern = utils.optString(submittedJson, "recurrencePattern");
        // A recurrence pattern is read only inside this branch, so one sent without a date is
        // never validated or forwarded.
        if (StringUtils.isNotEmpty(dateString))
        {
            Date date;
            try
            {
                // The date is first read as epoch milliseconds, for example "1500" becomes 1.5
                // seconds after the epoch; any text that is not a long falls through to the
                // formatted parse.
                date = new Date(Long.parseLong(dateString));
            }
            catch (NumberFormatException e)
            {
                // The formatted parse uses the server's default time zone, and text that matches
                // neither form throws ParseException back to the caller.
                date = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(dateString);
            }
            // Whichever input form was used, the date is always forwarded as epoch milliseconds.
            forwardedJson.put("date", date.getTime());
            if (StringUtils.isNotEmpty(recurrencePattern))
            {
                // Accepts only D, W or M in either case; "w" passes and is forwarded below as "W",
                // while "X" is rejected.
                if (Stream.of(new String[] { "D", "W", "M" }).noneMatch(recurrencePattern::equalsIgnoreCase))
                {
                    throw new TranslatableException("Invalid recurrence pattern: %s", recurrencePattern);
                }
                // Marks the scheduled request as recurring only when a valid pattern is present; a
                // dated request without one is scheduled once.
                forwardedJson.put("recurring", true);
                forwardedJson.put("recurrencePattern", recurrencePattern.toUpperCase());
            }
        }

        forwardedJson.put("description", description);
        forwardedJson.put("onlyChanged", onlyChanged);
        // Only IDs are forwarded, never the names the caller may have sent, so the receiving
        // resource does not need to resolve names again.
        forwardedJson.put("environmentId", environment.getId());
        forwardedJson.put("applicationProcessId", applicationProcess.getId());
        // snapshotId is left out entirely when no snapshot was resolved, so the request is not
        // tied to a snapshot.
        if (snapshot != null)
        {
            forwardedJson.put("snapshotId", snapshot.getId());
        }
        forwardedJson.put("properties", properties);
        forwardedJson.put("externalSecretStoreProperties", externalSecretStoreProperties);

        // Build up the versions
        JSONArray forwardedVersions = new JSONArray();
        // A missing versions array still forwards an empty array, so the versions key is always
        // present in the forwarded body.
        JSONArray submittedVersions = utils.optArray(submittedJson, "versions");
        if (submittedVersions != null)
        {
            for (int i=0; i < submittedVersions.length(); i++)
            {
                // Every entry must be a JSON object; the version and component keys inside it may
                // each be absent.
                JSONObject versionEntry = utils.getObject(submittedVersions, i);
                String versionSelector = utils.optString(versionEntry, "version");
                String componentString = utils.optString(versionEntry, "component");

                  ///////////////////////////////////////////////////////////////////////
                  // VERSIONING RULES
                  // - If a version + component are specified, they must correspond
                  // - If a version is given by name rather than ID, the component is not optional
                  // - If we're given "latest", preserve the "latest" string for the 
                  //   runtime resolver
                 ////////////////////////////////////////////////////////////////////////

                Component component; // result 1
                String versionSelectorResult; // result 2
                // Three cases follow: a non-specific selector such as "latest" kept as given, a
                // version name without a component (rejected), and a version ID or name with a
                // component resolved to a concrete Version.
                if (VersionResolver.isValidNonSpecificVersion(versionSelector)) // Is version specifier non-specific (like "latest")?
                {
                    // Need a component, bc that's what the non-specific versions translate to
                    if (componentString == null) { // If user doesn't give component
                        throw new TranslatableException("A Version selector must also specify a Component: entry %1", versionEntry);
                    }

                    // The component is resolved from its name or ID, and the selector is kept
                    // unchanged so the runtime resolver can pick the actual version when the
                    // process runs.
                    component = new ComponentParam(componentString).getValue();
                    versionSelectorResult = versionSelector;

                    // Ownership is checked by membership in the application's component list, so a
                    // component from another application is rejected before anything is submitted.
                    if (!isComponentForApplication(application, component)) {
                        throw new TranslatableException("This Component does not belong to the Application: entry %1", versionEntry);
                    }
                }
                else if (!UUIDUtil.isUUID(versionSelector) && componentString == null) { // User specified a name, which needs a componentParam
                    // A version name is only unique within a component, so a name sent without a
                    // component cannot be resolved and is rejected here.
                    throw new TranslatableException("A Version name must also specify a Component: entry %1", versionEntry);
                }
                else
                {
                    // Reached for a UUID, with or without a component, or for a name with a
                    // component; the component param narrows the name lookup to that component.
                    VersionParam vp = new VersionParam(versionSelector);
                    if (componentString != null) {
                        vp.setComponentParam(new ComponentParam(componentString));
                    }
                    Version version = vp.getValue();

                    // Passes when no component was given or when it equals the version's component
                    // ID text or name; otherwise the pair is rejected.
                    if (!isMatchingComponent(version, componentString)) {
                        throw new TranslatableException("Version did not belong to the specified Component: entry %1", versionEntry);
                    }
                    // Importing and archived versions are refused here, so the submission fails
                    // before any part of the process is queued.
                    if (version.isImporting()) {
                        throw new TranslatableException("Version is still importing and not available to be used in a process: entry %1", versionEntry);
                    }
                    if (version.isArchived()) {
                        throw new TranslatableException("Version is archived and not available to be used in a process: entry %1", versionEntry);
                    }

                    // The component is taken from the version itself, and the version ID is turned
                    // into a selector with addVersionPrefix so that explicit IDs and non-specific
                    // selectors are carried in the same versionSelector field.
                    component = version.getComponent();
                    versionSelectorResult = VersionResolver.addVersionPrefix(version.getId().toString());

                    if (!isComponentForApplication(application, component))
                    {
                        throw new TranslatableException("Component for Version does not belong to the Application: entry %1", versionEntry);
                    }
                }

                // This submits a submission-like JSON
                // "Submission-Like" meaning it uses version selector
                JSONObject jsonVersionEntry = new JSONObject();
                // Every forwarded entry has the same shape, a component ID string plus a selector
                // string, whichever branch produced it.
                jsonVersionEntry.put("componentId", component.getId().toString());
                jsonVersionEntry.put("versionSelector", versionSelectorResult);

                forwardedVersions.put(jsonVersionEntry);
            }
        }
        forwardedJson.put("versions", forwardedVersions);

        return applicationResource.submitProcessRequest(
                new ApplicationParam(application), forwardedJson, requestTime);
    }

    /**
     * Adds defaults for properties the caller left out: it reads the process's unfilled property
     * definitions for this application, snapshot and environment, flattens them, and copies each
     * definition's default value into props.
     */
    private void fillDefaultValues(JSONObject props, ApplicationProcess appProc, Application app, Environment env, Snapshot snap) throws Exception
    {
        PropSheetDefTree psdt = appProc.getUnfilledProperties(app, snap, env);
        JSONArray psdArray = propSheetDefTreeResource.getFlatPropDefArray(psdt);
        int psdLength = psdArray.length();
        for (int i = 0; i < psdLength; i++)
        {
            JSONObject pd = psdArray.getJSONObject(i);
            String fullName = pd.getString("name");
            String defValue = pd.optString("value", "");
            // A value the caller supplied always wins, and a definition with an empty or missing
            // default adds nothing, so such a property stays unset.
            if (!props.has(fullName) && StringUtils.isNotEmpty(defValue))
            {
              props.put(fullName, defValue);
            }
        }
    }

    JSONObject getPropertiesJson(JSONObject submittedJson, Application application, Environment environment, Snapshot snapshot, ApplicationProcess applicationProcess) throws Exception {
        // The submitted properties object is changed in place, so defaults and post-deploy keys
        // are added to the caller's parsed JSON as well.
        JSONObject properties = submittedJson.optJSONObject("properties");
        if (properties == null) {
            properties = new JSONObject();
        }
        // Defaults are filled before the post-deploy keys are added, so those two keys are never
        // affected by the default lookup.
        fillDefaultValues(properties, applicationProcess, application, environment, snapshot);

        String postPutUrl = submittedJson.optString("post-deploy-put-url");
        String postDeployMessage = submittedJson.optString("post-deploy-message");
        if (postPutUrl != null) {
            properties.put("post-deploy-put-url", postPutUrl);
        }
        if (postDeployMessage != null) {
            properties.put("post-deploy-message", postDeployMessage);
        }
        return properties;
    }

    @PUT
    @Path("/repeatRequest")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Repeat an application process request")
    @SuppressWarnings("unchecked")
    public JSONObject repeatApplicationProcessRequest(@Required @Description("ID of the application process request to repeat")
        @QueryParam("request") ApplicationProcessRequestParam requestParam) 
    throws Exception
    {
        // Delegates entirely; access checks and the creation of the new request happen inside the
        // request resource.
        return applicationProcessRequestResource.repeatApplicationProcessRequest(requestParam);
    }

    @GET
    @Path("/requestStatus")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Request the status of an application process request")
    @Description("Will return both the status of the request (which indicates if it is still running) and the request result (which indicates the result of the process if it completed).")
    public JSONObject getApplicationProcessRequestStatus(
        @Required @Description("ID of the application process request")
        @QueryParam("request") ApplicationProcessRequestParam requestParam) throws Exception
    {
        // assertRead runs before the trace lookup, so a caller without read access learns nothing
        // about the request's state.
        ApplicationProcessRequest request = requestParam.getValue();
        request.assertRead();
        JSONObject result = new JSONObject();

        // A request that has not started running has no trace yet, which sends it to the approval
        // and calendar branch below.
        WorkflowTrace trace = workflowFactory
                .getWorkflowTraceById(request.getTraceId());

        if (trace != null)
        {
            ActivityTrace traceRoot = trace.getRoot();
            // The root analyzer is picked by the root activity's type, and its failure flag
            // decides whether failure analysis runs.
            TraceAnalyzer rootAnalyzer = traceAnalyzerRegistry
                    .getAnalyzer(traceRoot);

            List<Class<?>> baseClassList = new ArrayList<>();
            baseClassList.add(RunComponentProcessTraceAnalyzer.class);
            new FilteredAnalysis(rootAnalyzer, baseClassList);
            // Component process and plugin command analyzers are used for failure analysis only
            // when the root reports a failure.
            if (rootAnalyzer.isFailed())
            {
                List<Class<?>> classList = new ArrayList<>();
                classList.add(RunComponentProcessTraceAnalyzer.class);
                classList.add(PluginCommandTraceAnalyzer.class);
                new FilteredFailureAnalysis(rootAnalyzer, classList);
            }

            result.put("status", trace.getStatus());
            result.put("result", trace.getResult());
            // The v2 fields replicate the v1 values.
            result.put("status_v2", trace.getStatus());
            result.put("result_v2", trace.getResult());
            // Duration comes from the root activity's timing and is reported only in this branch,
            // when a trace exists.
            result.put("duration", traceRoot.getDurationInMillis());
        }
        else
        {
            // Without a trace the v2 fields are written first, and the v1 status and result follow
            // in the order approval rejected, approval pending, faulted, and otherwise scheduled.
            Approval approval = request.getApproval();
            fillApplicationProcessRequestStatusForV2(request, result);
            
            // A rejected approval closes the request; an approval that has not finished keeps it
            // pending.
            if (approval != null && approval.isFailed()) // FAILED
            {
                result.put("status", "CLOSED");
                result.put("result", "APPROVAL REJECTED");
            }
            else if (approval != null && approval.isFinished() == false) // PENDING
            {
                result.put("status", "PENDING");
                result.put("result", "AWAITING APPROVAL");
            }
            else if (isFaulted(request))
            {
                result.put("status", "FAULTED");
                result.put("result", "FAILED TO START");
            }
            else
            // PENDING
            {
                result.put("status", "PENDING");
                result.put("result", "SCHEDULED FOR FUTURE");
            }
        }
        
        return result;
    }

    /**
     * Returns true when the request itself faulted or when its external approval workflow faulted;
     * either one counts as failing to start.
     */
    private boolean isFaulted(ApplicationProcessRequest request)
    {
        if (request.getResult() == ExecutionResult.FAULTED)
        {
            return true;
        }
        WorkflowMetadata externalApprovalWorkflow = request.getExternalApprovalMetadata();
        // A request with no external approval workflow can only be faulted through its own result.
        return externalApprovalWorkflow != null && externalApprovalWorkflow.getResult() == ExecutionResult.FAULTED;
    }

    /**
     * Sets status_v2 and result_v2 for a request with no trace yet, using the first matching case
     * in this order: cancelled, not yet fired, internal approval, external approval, faulted,
     * fired with no workflow metadata, unknown.
     */
    private void fillApplicationProcessRequestStatusForV2(ApplicationProcessRequest request, JSONObject result) throws JSONException
    {
        Approval approval = request.getApproval();
        WorkflowMetadata externalApprovalWorkflow = request.getExternalApprovalMetadata();
        CalendarEntry calendarEntry = request.getCalendarEntry();
        // The calendar entry is dereferenced without a null check, so every request reaching this
        // method must have one.
        if (calendarEntry.isCancelled() || request.getResult() == ExecutionResult.CANCELED) // CANCELLED
        {
            result.put("status_v2", ExecutionResult.CANCELED);
            result.put("result_v2", ExecutionResult.CANCELED);
        }
        else if (!calendarEntry.isFired()) // PENDING
        {
            result.put("status_v2", ApplicationProcessRequestStatus.SCHEDULED);
            result.put("result_v2", "SCHEDULED FOR FUTURE");
        }
        else if (approval != null) 
        {
            if (approval.isFailed()) // FAILED
            {
                result.put("status_v2", ApplicationProcessRequestStatus.APPROVAL_REJECTED);
                result.put("result_v2", ApplicationProcessRequestStatus.APPROVAL_REJECTED);
            }
            else if (!approval.isFinished())
            {
                result.put("status_v2", ApplicationProcessRequestStatus.AWAITING_APPROVAL);
                result.put("result_v2", ApplicationProcessRequestStatus.AWAITING_APPROVAL);
            }
        }
        else if (externalApprovalWorkflow != null)
        {
            // The external workflow's own status and result are shown as text with a prefix, not
            // mapped to request status values.
            result.put("status_v2", "EXTERNAL APPROVAL STATUS: " + externalApprovalWorkflow.getStatus());
            result.put("result_v2", "EXTERNAL APPROVAL RESULT: " + externalApprovalWorkflow.getResult());
        }
        else if (request.getResult() == ExecutionResult.FAULTED)
        {
            result.put("status_v2", "FAULTED");
            result.put("result_v2", "COULD NOT START");
        }
        else if (calendarEntry.isFired() && request.getWorkflowMetadata() == null)
        {
            result.put("status_v2", ApplicationProcessRequestStatus.RUNNING);
            result.put("result_v2", ApplicationProcessRequestStatus.RUNNING);
        }
        else
        {
            result.put("status_v2", ApplicationProcessRequestStatus.UNKNOWN);
            result.put("result_v2", ApplicationProcessRequestStatus.UNKNOWN);
        }
    }
    
    @SuppressWarnings("unchecked")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get information about all application process requests on the server")
    @Description("This command returns a JSON representation of all application process requests, up to a maximum of 100.")
    public JSONArray getApplicationsProcessRequests(
        @DefaultValue("0") @Description("A timestamp, in milliseconds from the UNIX epoch. If you specify this parameter, the server includes the application process requests that were created after the specified timestamp.") 
        @QueryParam("startedAfter") long startedAfter,
        @DefaultValue("0") @Description("An index number that specifies the application process request to start with. You can use this index number to page through results.")
        @QueryParam("startIndex") int startIndex,
        @DefaultValue("false") @Description("Set to true to use execution start time instead of submission time for startedAfter")
        @QueryParam("useExecutionTime") boolean useExecutionTime
        )
    throws Exception
    {
        // Filters by creation time, or by execution start when useExecutionTime is true, and
        // starts at startIndex so callers can page through results.
        List<ApplicationProcessRequest> allAPR = applicationProcessRequestFactory.getApplicationProcessRequests(startedAfter, startIndex, useExecutionTime);
        JSONArray jsonArray = applicationProcessRequestResource.toJSON(allAPR, JSONOutputType.ALL);
        // The entry and contextProperties keys are removed from every rendered request before the
        // list is returned.
        for (int i = 0; i < jsonArray.length(); i++) {
            jsonArray.getJSONObject(i).remove("entry");
            jsonArray.getJSONObject(i).remove("contextProperties");
        }
        return jsonArray;
    }
    
    @GET
    @Path("/info/{requestID}")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get information about a specific application process request")
    @Description("This command retrieves a specific application process request by id.")
    public JSONObject getApplicationProcessRequest(
            @Required
            @Description("The ID of the application process request.")
            @PathParam("requestID")
                    ApplicationProcessRequestParam applicationProcessRequestParam)
                    throws Exception
    {
        // assertRead runs before rendering, and the same two keys are then removed as in the list
        // endpoint.
        ApplicationProcessRequest request = applicationProcessRequestParam.getValue();
        request.assertRead();
        JSONObject jsonObject = applicationProcessRequestResource.toJSON(request, JSONOutputType.BASIC,
                JSONOutputType.LINKED, JSONOutputType.EXTENDED);
        jsonObject.remove("entry");
        jsonObject.remove("contextProperties");
        return jsonObject;      
    }
    
    @GET
    @Path("/info/{requestID}/properties")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getApplicationProcessRequestProperties(
            @Required
            @Description("The ID of the application process request.")
            @PathParam("requestID")
                    ApplicationProcessRequestParam applicationProcessRequestParam)
                    throws Exception
    {
        // Returns every property value in the request's property context as a JSON array, after
        // the same read check.
        PropAPIHelper helper = PropAPIHelper.getInstance();
        ApplicationProcessRequest request = applicationProcessRequestParam.getValue();
        request.assertRead();
        PropertyContext context = request.getContext();   
        return helper.getAllPropValues(context);
    }
    
    @GET
    @Path("/count")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Count all application process requests")
    @Description("This command returns the total number of application process requests for all applications.")
    public JSONObject getApplicationsProcessRequestsCount(
        @DefaultValue("0") @Description("A timestamp, in milliseconds from the UNIX epoch. If you specify this parameter, the server counts all application process requests that were created after the specified timestamp.") 
        @QueryParam("startedAfter") long startedAfter
    )
    throws Exception
    {
        // Counting is gated on the Settings Tab action, not on read access to individual requests,
        // and the check runs before the query.
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");

        JSONObject obj = new JSONObject();
        long resultCount = applicationProcessRequestFactory.getApplicationProcessRequestCount(startedAfter);
        obj.put("appProcReqCount", resultCount);

        return obj;
    }

    private boolean isComponentForApplication(Application application, Component component) {
        // Uses contains on the application's component list, so the match depends on Component
        // equality.
        return application.getComponentList().contains(component);
    }

    /**
     * A null specifier always matches; otherwise the text must equal the component's ID string or,
     * failing that, its name, so either form is accepted for the same component.
     */
    private boolean isMatchingComponent(Version version, String componentSpecifier) {
        Component component = version.getComponent();
        if (componentSpecifier == null || componentSpecifier.equals(component.getId().toString())) {
            return true;
        } else {
            // Try the possibility that they gave us the display name instead
            return componentSpecifier.equals(component.getName());
        }
    }
}
