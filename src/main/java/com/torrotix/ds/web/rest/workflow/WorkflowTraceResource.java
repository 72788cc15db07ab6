/*
 * Serves workflow traces under /workflow as JSON. For most reads it loads a process request
 * through factories from FactoryLookup, checks read access on it, fetches the matching
 * WorkflowTrace and turns the root ActivityTrace into JSON through a per-activity-class resource
 * found by class name. Pause, resume, cancel, current-activity and log download are handed to
 * WorkflowTraceCLIResource. Property endpoints work against the PropertyContext whose id is stored
 * in the root trace's "property.context.id" property, and they mask encrypted values and redact
 * secure ones. A static shared instance can be swapped through setInstance.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.air.workflow.trace.WorkflowMetadata;
import com.torrotix.air.workflow.trace.WorkflowTrace;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.runtime.AbstractProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.ProcessRequestBase;
import com.torrotix.ds.subsys.deploy.runtime.PropertyContextHelper;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.workflow.WorkflowFactory;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.property_context.ResolutionTracer;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.ds.subsys.task.domain.TaskFactory;
import com.torrotix.ds.web.cli.rest.deploy.WorkflowTraceCLIResource;
import com.torrotix.ds.web.param.workflow.WorkflowTraceParam;

import java.util.Map;
import java.util.UUID;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/workflow")
public class WorkflowTraceResource {
    public static final String WARNING_COUNT = "warningCount";

    private static final Logger log = Logger.getLogger(WorkflowTraceResource.class);

    /**
     * Shared instance returned by getInstance; setInstance replaces it, so every later getInstance
     * caller gets the replacement.
     */
    private static WorkflowTraceResource instance = new WorkflowTraceResource();
    
    public static WorkflowTraceResource getInstance() {
        return instance;
    }
    
    public static void setInstance(WorkflowTraceResource newInstance) {
        instance = newInstance;
    }

    /**
     * Picks the JSON converter by the trace's activity class name, so each activity type controls
     * its own trace shape. It returns null, not an empty object, when no resource is registered,
     * and callers such as processRequestResult and getActivityByApprovalId pass that null on.
     */
    public JSONObject toJSON(ActivityTrace activityTrace) throws Exception {
        String classname = activityTrace.getActivityClassName();
        
        AbstractActivityResource<?> resource =
            ActivityResource.getInstance().getResourceForClassName(classname);
        JSONObject result = null;
        // An unknown class name is only logged, so the request still succeeds with a null result.
        if (resource == null) {
            log.warn("No resource class found for classname " + classname);
        }
        else {
            result = resource.traceToJSON(activityTrace);
        }
        
        return result;
    }
    
    @GET
    @Path("currentActivity")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getCurrentActivityList(@QueryParam("parentRequestId") 
            String parentRequestId) throws Exception {
        return WorkflowTraceCLIResource.getInstance().getCurrentActivityList(parentRequestId);
    }   
    
    @PUT
    @Path("{workflowId}/pause")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject pauseWorkflow(
            @PathParam("workflowId") UUID workflowId) throws Exception {
        // The path UUID is wrapped in WorkflowTraceParam because the CLI resource takes that type;
        // resume and cancel do the same.
        WorkflowTraceParam workflowTraceParam  = new WorkflowTraceParam(workflowId);
        return WorkflowTraceCLIResource.getInstance().pauseWorkflow(workflowTraceParam);
    }

    @GET
    @Path("{workflowId}/property/trace")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject tracePropertyResolution(
            @PathParam("workflowId") WorkflowTraceParam workflowParam,
            @QueryParam("activityTraceId") UUID activityTraceId,
            @QueryParam("propertyName") String propertyName) throws Exception {
        // A null or empty property name is rejected with HTTP 400 before any trace or context is
        // loaded.
        if (StringUtils.isEmpty(propertyName)) {
            throw new WebApplicationException(400);
        }

        WorkflowTrace wt = workflowParam.getValue();
        // Default expression to resolve; for propertyName "version" this gives "${p:version}".
        String property = String.format("${p:%s}",  propertyName);

        // With an activity trace id, the expression becomes the configured activity's own raw
        // value for "p:version". The trace then shows how that step's configured value resolves,
        // not just a lookup by name.
        if (activityTraceId != null) {
            ActivityTrace at = wt.getActivityTraceById(activityTraceId);
            Activity activity = getProcessActivityForTrace(wt, at);
            property = activity.getProperty(String.format("p:%s",  propertyName));
        }

        // The property context id comes from the root trace. A missing or malformed value makes
        // UUID.fromString throw, so this endpoint needs a root trace that carries it.
        UUID pcId = UUID.fromString(wt.getRoot().getPropertyValue("property.context.id"));
        ResolutionTracer tracer = new ResolutionTracer();
        PropertyContext pc = FactoryLookup.getPropertyContextFactory().getPropertyContext(pcId);
        // Resolution records each step into the tracer as it goes; finResult is the fully resolved
        // string.
        String finResult = pc.getResolvedProperty(property, tracer);
        // The first root trace is renamed to the plain property name so the output is labelled
        // with what was asked for, not the expression. This assumes resolution produced at least
        // one root; with none, next() throws NoSuchElementException.
        tracer.getRoots().iterator().next().setName(propertyName);
        // Gives the tracer the context's secure values in unencrypted form so it can redact them
        // from the trace.
        tracer.setRedactionSecrets(pc.getSecureValues().getUnmodifiableUnencryptedSet());

        return new JSONObject()
                .put("result", finResult == null ? null : pc.getSecureValues().redactSecureValues(finResult))
                .put("trace", tracerToJSON(tracer));
    }

    private JSONArray tracerToJSON(ResolutionTracer tracer) {
        // Each root becomes one JSON object, and the roots are collected into a JSONArray.
        return tracer.getRoots().stream().map(this::traceToJSON).collect(JSONUtilities.arrayCollector());
    }

    /**
     * Recursive: each trace's pieces go through this same method, so a nested resolution such as a
     * property whose value refers to another property becomes a nested "pieces" array.
     */
    private JSONObject traceToJSON(ResolutionTracer.Trace trace) {
        try {
            return new JSONObject()
                .put("name", trace.getName())
                .put("unresolved", trace.getUnresolved())
                .put("resolved", trace.getResolved())
                .put("propSheetUrl", trace.getPropSheetUrl())
                .put("pieces", trace.getPieces().stream().map(this::traceToJSON).collect(JSONUtilities.arrayCollector()));
            }
        catch (JSONException e) {
            // JSONException is checked and cannot leave the stream lambdas in tracerToJSON, so it
            // is wrapped unchecked.
            throw new RuntimeException(e);
        }
    }

    @PUT
    @Path("{workflowId}/resume")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject resumeWorkflow(@PathParam("workflowId") UUID workflowId) 
            throws Exception {
        WorkflowTraceParam workflowTraceParam  = new WorkflowTraceParam(workflowId);
        return WorkflowTraceCLIResource.getInstance().resumeWorkflow(workflowTraceParam);
    }
    
    @PUT
    @Path("{workflowId}/cancel")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject cancelWorkflow(@PathParam("workflowId") UUID workflowId) 
            throws Exception {
        WorkflowTraceParam workflowTraceParam  = new WorkflowTraceParam(workflowId);
        return WorkflowTraceCLIResource.getInstance().cancelWorkflow(workflowTraceParam);
    }
    

    @GET
    @Path("componentProcessRequest/{componentProcessRequestId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getComponentProcessExecution(
            @PathParam("componentProcessRequestId") UUID componentProcessRequestId) throws Exception {
        // A request that no longer exists gives a 200 response with an "error" message instead of
        // a not-found status.
        JSONObject result = new JSONObject();
        ComponentProcessRequest request = getDeployRuntimeFactory()
                .getComponentProcessRequest(componentProcessRequestId);
        
        if (request != null) {
            return getProcessExecutionResult(request);
        }
        else { 
            result.put("error", "Component Process Request does not exist. "
                    + "It may have been cleaned up.");
        }
        return result;
    }
    
    @GET
    @Path("componentProcessRequestChildren/{componentProcessRequestId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getComponentProcessExecutionChildren(
            @PathParam("componentProcessRequestId") UUID componentProcessRequestId) 
                    throws Exception {
        // Reuses the full execution JSON and returns only its "children" array. A not-found error
        // object or a trace without children gives an empty array.
        JSONObject rootJson = getComponentProcessExecution(componentProcessRequestId);
        JSONArray result = new JSONArray();
        if (rootJson != null && rootJson.has("children")) {
            result = rootJson.getJSONArray("children");
        }
        return result;
    }
    
    @GET
    @Path("applicationProcessRequest/{applicationProcessRequestId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getApplicationProcessExecution(
            @PathParam("applicationProcessRequestId") 
            UUID applicationProcessRequestId) throws Exception {
        // Like the component endpoint, a request that no longer exists gives an "error" message.
        ApplicationProcessRequest request = getDeployRuntimeFactory()
            .getApplicationProcessRequest(applicationProcessRequestId);
        if (request == null) {
            return new JSONObject().put("error", "Application Process Request does not exist. "
                    + "It may have been cleaned up.");
        }
        return getProcessExecutionResult(request);
    }
    
    @GET
    @Path("activityByApprovalId/{approvalId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getActivityByApprovalId(
            @PathParam("approvalId") String approvalId) throws Exception {
        JSONObject result = new JSONObject();
        // The approval id comes in as a string and is parsed with UUIDUtil rather than being bound
        // as a UUID by JAX-RS.
        Approval approval = getTaskFactory().getApprovalForId(UUIDUtil.fromString(approvalId));
        ProcessRequestBase processRequest = getDeployRuntimeFactory()
                .getProcessRequestForApproval(approval);

        // The read check on the owning process request runs before the activity trace is loaded,
        // so a failing check stops the call before any trace data is read.
        processRequest.assertRead();

        ActivityTrace activityTrace = getWorkflowFactory()
                .getActivityTraceForApproval(approval);
        // No trace for the approval gives an empty object. A trace whose class has no resource
        // gives null from toJSON.
        if (activityTrace != null) {
            result = toJSON(activityTrace);
        }
        return result;
    }
    
    @GET
    @Path("externalApprovalActivity/{requestId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getExternalApprovalActivity(@PathParam("requestId") UUID requestId) throws Exception {
        ProcessRequestBase request = getDeployRuntimeFactory().getProcessRequestForId(requestId);

        request.assertRead();

        // Requests with no external approval step have no metadata, and the response is then an
        // empty object rather than an error.
        WorkflowMetadata meta = request.getExternalApprovalMetadata();
        if (meta == null) {
            // No external approval metadata: return an empty result
            return new JSONObject();
        }

        UUID workflowTraceIdUUID = meta.getWorkflowTraceId();
        WorkflowTrace workflowTrace = getWorkflowFactory().getWorkflowTraceById(workflowTraceIdUUID);
        // The request's "error" property is only used by processRequestResult when no workflow
        // trace is found.
        String error = request.getPropSheet().getPropValue("error");
        
        return processRequestResult(workflowTrace, meta, error);
    }
    
    @GET
    @Path("{workflowTraceId}/{activityTraceId}/properties")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getActivityTraceProperties(
            @PathParam("workflowTraceId") WorkflowTraceParam workflowTraceParam,
            @PathParam("activityTraceId") UUID activityTraceId) throws Exception {
        WorkflowTrace workflowTrace = workflowTraceParam.getValue();
        ActivityTrace activityTrace = workflowTrace.getActivityTraceById(activityTraceId);
        // The configured activity is looked up so the response can show each property's unresolved
        // value next to its resolved value.
        Activity activity = getProcessActivityForTrace(workflowTrace, activityTrace);

        return getActivityTraceProperties(activityTrace, activity);
    }

    /**
     * Finds the configured activity by matching the trace's name against descendants of the root
     * of the request's activity graph. It therefore relies on the trace name equalling the
     * activity's name in that graph.
     */
    private Activity getProcessActivityForTrace(WorkflowTrace workflowTrace, ActivityTrace activityTrace) {
            AbstractProcessRequest req = getWorkflowFactory()
            .getWorkflowProcessRequest(workflowTrace.getId());
        Activity root = req.getActivityGraph().getRootActivity();
        return root.getDescendantWithName(activityTrace.getName());
    }
    
    @GET
    @Path("/{workflowTraceId}/{activityTraceId}/completed")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject isActivityTraceCompleted(
            @PathParam("workflowTraceId") WorkflowTraceParam workflowTraceParam, 
            @PathParam("activityTraceId") UUID activityTraceId) throws Exception {
        WorkflowTrace workflowTrace = workflowTraceParam.getValue();
        ActivityTrace activityTrace = workflowTrace.getActivityTraceById(activityTraceId);

        JSONObject completedObject = new JSONObject();
        // An activity counts as completed exactly when its end time is set; a running or
        // never-started activity gives false.
        completedObject.put("completed", 
                activityTrace.getEndedOn() != null);
        
        return completedObject;
    }
    
    /**
     * Builds up to two arrays. "outputProps" holds values the activity wrote into the property
     * context under a path equal to its trace name. "properties" holds the activity's own "p:"
     * inputs. Each key is left out when its array is empty, so an activity with neither gives {}.
     */
    JSONObject getActivityTraceProperties(ActivityTrace activityTrace, Activity configuredActivity) throws Exception {
        JSONObject json = new JSONObject();
        
        ActivityTrace rootActivityTrace = activityTrace.getRootParent();
        String contextIdString = rootActivityTrace.getPropertyValue("property.context.id");
        // Without a context id on the root trace the output section is skipped, and only input
        // properties are returned.
        if (contextIdString != null) {
            JSONArray outputProps = new JSONArray();
            
            UUID contextId = UUIDUtil.fromString(contextIdString);
            PropertyContext context = getDeployRuntimeFactory().
                    getPropertyContextForId(contextId);
            
            Map<String, String> outputPropMap = context.getPropertiesByPath(activityTrace.getName());
            for (Map.Entry<String, String> outputProp : outputPropMap.entrySet()) {
                JSONObject outputPropJson = new JSONObject();
                outputPropJson.put("name", outputProp.getKey());
                // Encrypted output values are fully masked. Plain values still pass through
                // redactSecureValues, so any secure value embedded in them is hidden as well.
                if (CryptStringUtil.isEncrypted(outputProp.getValue())) {
                    outputPropJson.put("value", "****");
                }
                else {
                    outputPropJson.put("value", 
                            context.getSecureValues().redactSecureValues(outputProp.getValue()));
                }
                outputProps.put(outputPropJson);
            }
            
            if (outputProps.length() > 0) {
                json.put("outputProps",  outputProps);
            }
        }
        
        JSONArray props = new JSONArray();
        // Only names with the "p:" prefix are listed, and the prefix is stripped for display;
        // "p:dir" is shown as "dir". Other trace properties are left out.
        for (String propName : activityTrace.getPropertyNames()) {
            String propValue = activityTrace.getPropertyValue(propName);
            if (propName.startsWith("p:")) {
                JSONObject prop = new JSONObject();
                String realPropName = propName.substring(2);
                prop.put("name", realPropName);
                // For an encrypted value both the resolved and unresolved forms are masked, so the
                // configured text is not shown either.
                if (CryptStringUtil.isEncrypted(propValue)) {
                    prop.put("value", "****");
                    if (configuredActivity != null) {
                        prop.put("unresolved", "****");
                    }
                }
                else {
                    prop.put("value", propValue);
                    // "unresolved" is added only when a configured activity was found.
                    // getSafeProperty is read with the full "p:" name, since that is how the
                    // activity stores it.
                    if (configuredActivity != null) {
                        prop.put("unresolved", 
                            configuredActivity.getSafeProperty(propName));
                    }
                }
                props.put(prop);
            }
        }
        
        if (props.length() > 0) {
            json.put("properties", props);
        }

        return json;
    }
    
    @GET 
    @Path("{workflowTraceId}/fullTraceWithLogs")
    @Produces("application/octet-stream")
    public Response getFullTraceWithLogs(
            @PathParam("workflowTraceId") WorkflowTraceParam workflowTraceParam) throws Exception {
        // Streams the trace with its logs as a binary download, through a new
        // WorkflowTraceCLIResource instance rather than the shared one.
        return new WorkflowTraceCLIResource().getWorkflowTraceLogs(workflowTraceParam);
    }
    
    private JSONObject getProcessExecutionResult(ProcessRequestBase request) throws Exception {
        // The read check comes first, so the trace, metadata and error property are never loaded
        // for a request the check rejects.
        request.assertRead();
        
        WorkflowTrace workflowTrace = getWorkflowFactory().getWorkflowTraceById(request.getTraceId());
        
        WorkflowMetadata metadata = request.getWorkflowMetadata();
        
        String error = request.getPropSheet().getPropValue("error");
        
        return processRequestResult(workflowTrace, metadata, error);
    }
    
    /**
     * Decides by precedence. An existing trace always wins, giving its root's JSON or an empty
     * object if there is no root, and any error is then ignored. Without a trace, an error message
     * comes next. Example: no trace, null error and a metadata result of CANCELED give
     * {"forceCanceled": true}; otherwise the result is {}.
     */
    private JSONObject processRequestResult(WorkflowTrace workflowTrace, WorkflowMetadata metadata,
            String error) throws Exception {
        JSONObject result = new JSONObject();
        if (workflowTrace != null) {
            ActivityTrace activityTrace = workflowTrace.getRoot();
            if (activityTrace != null) {
                result = toJSON(activityTrace);
            }
        }
        else if (error != null) {
            result.put("error", error);
        }
        else if (metadata != null && metadata.getResult() == ExecutionResult.CANCELED) {
            result.put("forceCanceled", true);
        }
        return result;
    }

    /**
     * Factories are fetched from FactoryLookup on every call instead of being held in fields, so
     * whatever FactoryLookup currently returns is always used.
     */
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }

    private WorkflowFactory getWorkflowFactory() {
        return FactoryLookup.getWorkflowFactory();
    }
    
    private TaskFactory getTaskFactory() {
        return FactoryLookup.getTaskFactory();
    }

    protected PropertyContextHelper getPropertyContextHelper() {
        return PropertyContextHelper.getInstance();
    }
}
