/*
 * Exposes workflow runtime operations over REST: listing executing process requests, downloading a
 * finished workflow's trace and logs as a zip, and cancelling, force-cancelling, pausing or
 * resuming a workflow. Each state-changing call first runs userCanExecute. It follows the
 * properties on the workflow's root activity to the owning generic, component or application
 * process request and asks that request whether the current user may execute. Factories are
 * fetched from FactoryLookup on each call. The current user comes from UserLookup, and
 * getWorkflowTraceLogs briefly swaps it for the system user.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.air.workflow.trace.WorkflowTrace;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.workflow.WorkflowFactory;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.web.param.workflow.WorkflowTraceParam;
import com.torrotix.ds.web.rest.process.ProcessRequestResource;
import com.torrotix.ds.web.rest.process.ProcessResource;
import com.torrotix.ds.web.rest.runtime.ApplicationProcessRequestResource;
import com.torrotix.ds.web.rest.runtime.ComponentProcessRequestResource;
import com.torrotix.ds.web.rest.workflow.WorkflowTraceZipFileStreamingOutput;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.security.SecurityUser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * REST service resource for providing various workflow status via various query mechanisms.
 */
@Path("/workflowTrace")
@Summary("Resources for manipulating workflows.")
public class WorkflowTraceCLIResource {
    private static final Logger log = Logger.getLogger(WorkflowTraceCLIResource.class);
    
    @Context
    UriInfo uriInfo;

    /**
     * Returns a new instance on every call; nothing is shared or cached.
     */
    public static WorkflowTraceCLIResource getInstance() {
        return new WorkflowTraceCLIResource();
    }

    @GET
    @Path("/currentActivity")
    @Summary("Returns all child workflows of a parent request id if specified else returns all running workflow activities.")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getCurrentActivityList(@Description("Parent request id. If specified, this returns any child workflows running under the process request.") @QueryParam("parentRequestId") String parentRequestId) throws Exception {
        // Collects one JSON object per executing request the caller can read. With a parent
        // request id only that request's child workflows are listed; otherwise all running ones
        // are.
        JSONArray result = new JSONArray();
        List<Object> requestObjects =
                getDeployRuntimeFactory().getExecutingProcessRequestObjects(parentRequestId);
        // The branches are tried in order, so each object is handled by the first type it matches;
        // an object matching none of them is left out.
        for (Object requestObject : requestObjects) {
            try {
                if (requestObject instanceof ApplicationProcessRequest) {
                    ApplicationProcessRequest processRequest = (ApplicationProcessRequest) requestObject;
                    // Throws SecurityException when the user cannot read the request, which the
                    // catch below turns into a skip.
                    processRequest.assertRead();
                    JSONObject requestJson = new ApplicationProcessRequestResource().toJSON(
                            processRequest, JSONOutputType.BASIC, JSONOutputType.LINKED);
                    // processRequestType tells clients which shape the entry has ("application",
                    // "component" or "generic"); executable is computed for the current user on
                    // each request.
                    requestJson.put("processRequestType", "application");
                    requestJson.put("executable", processRequest.userCanExecute());
                    result.put(requestJson);
                }
                else if (requestObject instanceof ComponentProcessRequest) {
                    ComponentProcessRequest processRequest = (ComponentProcessRequest) requestObject;
                    processRequest.assertRead();
                    JSONObject requestJson = new ComponentProcessRequestResource().toJSON(
                            processRequest, JSONOutputType.BASIC, JSONOutputType.LINKED);
                    requestJson.put("processRequestType", "component");
                    requestJson.put("executable", processRequest.userCanExecute());
                    result.put(requestJson);
                }
                else if (requestObject instanceof ProcessRequest) {
                    ProcessRequest processRequest = (ProcessRequest) requestObject;
                    // Read access for a generic request is checked on its process, not on the
                    // request itself.
                    SecuredPersistentProcess process = processRequest.getProcess();
                    process.assertRead();
                    String resourceId = processRequest.getPropValue("resource.id");
                    // Generic requests are listed only when they carry a "resource.id" property,
                    // because the entry embeds that resource's JSON.
                    if (!StringUtil.isEmpty(resourceId)) {
                        JSONObject requestJson = new ProcessRequestResource().toJSON(processRequest);
                        requestJson.put("process", ProcessResource.getInstance().toJSON(process));
                        requestJson.put("processRequestType", "generic");
                        requestJson.put("executable", processRequest.userCanExecute());
                        Resource resource = getResourceFactory().getResourceForId(UUIDUtil.fromString(resourceId));
                        requestJson.put("resource",
                                new ResourceAPIHelper().toJSON(resource, JSONOutputType.BASIC, JSONOutputType.LINKED));
                        result.put(requestJson);
                    }
                }
            }
            catch (SecurityException e) {
                // An unreadable request is dropped and the loop continues, so one such request
                // never fails the whole list; only SecurityException is caught, and any other
                // error aborts the call.
                if (log.isDebugEnabled()) {
                    log.debug("Skipping process due to security exception: " + e.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * @param workflowTraceParam - ID of the workflow
     */
    @GET
    @Path("/fullTraceWithLogs")
    @Summary("Returns full workflow trace with execution logs as a zip file in the current directory."
            + "If the underlying workflow is not complete, an HTTP 412 response is returned.")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getWorkflowTraceLogs(
            @Required @Description("ID of the workflow.") @QueryParam("workflow") WorkflowTraceParam workflowTraceParam
    ) throws Exception {
        // Download name; it becomes "workflowtrace.zip" below.
        String fileName = "workflowtrace";
        // The zip's id is parsed as a UUID from the raw query value, while the status check uses
        // the trace the parameter resolves to.
        UUID workflowTraceId = UUIDUtil.fromString(workflowTraceParam.getOriginalParam());

        // Keeps the caller so it can be restored. The status check runs as the system user and is
        // not blocked by the caller's permissions; the caller's own access is checked afterwards
        // by zip.assertRead.
        SecurityUser user = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());

            // Any status other than CLOSED rejects the request with 412 and a plain-text message;
            // for example, a workflow that is still running cannot be downloaded yet.
            if (!workflowTraceParam.getValue().getStatus().equals(ExecutionStatus.CLOSED)) {
                throw new WebApplicationException(
                    Response
                        .status(412)
                        .entity(
                            TranslateUtil.getInstance()
                                .getValue(
                                    "HTTP 412: Precondition failed - logs cannot be retrieved until the workflow is complete"))
                        .type(MediaType.TEXT_PLAIN_TYPE).build());
            }
        }
        finally {
            // Runs on both paths, including when the 412 exception is thrown, so the system user
            // never stays installed for the rest of the request.
            UserLookup.setUser(user);
        }

        WorkflowTraceZipFileStreamingOutput zip = new WorkflowTraceZipFileStreamingOutput(workflowTraceId);
        // Permission check as the restored caller; it runs before the response is built, so a
        // denied user gets an error instead of a stream.
        zip.assertRead();

        // URL-encoding keeps the name valid in the header; "workflowtrace.zip" contains no
        // characters that need encoding, so it passes through unchanged.
        String encodedFileName = URLEncoder.encode(fileName + ".zip", StandardCharsets.UTF_8);
        Response.ResponseBuilder builder = Response.ok(zip, MediaType.APPLICATION_OCTET_STREAM_TYPE)
                .header("Pragma", "public")
                .header("Cache-Control", "max-age=0")
                .header("Content-disposition", "attachment; filename=\"" +
                        encodedFileName + "\"; filename*=UTF-8''" + encodedFileName);
        return builder.build();
    }

    /**
     * Cancel a workflow in progress.
     * 
     * @param workflowTraceParam The ID of the workflow to cancel.
     * @return JSONObject Empty JSON object.
     */
    @PUT
    @Path("/cancel")
    @Summary("Cancel a workflow in progress")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject cancelWorkflow(
            @Required @Description("ID of the workflow to cancel.") @QueryParam("workflow") WorkflowTraceParam workflowTraceParam) {

        // Each method reference evaluates getWorkflowFactory() right away, so the factory is
        // fetched here, not when checkExecuteAndCancel invokes the references.
        checkExecuteAndCancel(getTraceId(workflowTraceParam), getWorkflowFactory()::cancelWorkflow,
                getWorkflowFactory()::auditCancelWorkflow);

        return new JSONObject();
    }

    /**
     * Force cancel a workflow in progress.
     * 
     * @param workflowTraceParam The ID of the workflow to force cancel.
     * @return JSONObject Empty JSON object.
     */
    @PUT
    @Path("/forceCancel")
    @Summary("Force cancel a workflow in progress")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject forceCancelWorkflow(
            @Required @Description("ID of the workflow to force cancel.") @QueryParam("workflow") WorkflowTraceParam workflowTraceParam) {

        // Same flow as cancel, but through the force-cancel operation and its matching audit call.
        checkExecuteAndCancel(getTraceId(workflowTraceParam), getWorkflowFactory()::forceCancelWorkflow,
                getWorkflowFactory()::auditForceCancelWorkflow);

        return new JSONObject();
    }

    /**
     * A denied attempt is audited with "Failure" before the SecurityException is thrown, so it
     * leaves a record. "Success" is audited only after cancelMethod returns, so a cancel that
     * throws records no success entry.
     */
    private void checkExecuteAndCancel(UUID workflowId, Consumer<UUID> cancelMethod, BiConsumer<UUID, String> auditMethod) {
        if (!userCanExecute(workflowId)) {
            auditMethod.accept(workflowId, "Failure");
            throw new SecurityException(TranslateUtil.getInstance().getValue("User %s does not have sufficient permissions to cancel workflow %s",
                    UserLookup.getUser().getName(), workflowId));
        }
        cancelMethod.accept(workflowId);
        auditMethod.accept(workflowId, "Success");
    }

    private UUID getTraceId(WorkflowTraceParam workflowTraceParam) {
        WorkflowTrace trace = workflowTraceParam.getValue();
        // The resolved trace's own id is used, so the operation targets the trace the parameter
        // resolved to.
        return trace.getId();
    }

    /**
     * Pause a workflow in progress.
     * 
     * @param workflowTraceParam The ID of the workflow to pause.
     * @return JSONObject Empty JSON object.
     */
    @PUT
    @Path("/pause")
    @Summary("Pause a workflow in progress")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject pauseWorkflow(
            @Required @Description("ID of the workflow to pause.") @QueryParam("workflow") WorkflowTraceParam workflowTraceParam)
            throws Exception {
        // Unlike cancel, a denied pause is not audited; the permission check and message otherwise
        // match.
        WorkflowTrace trace = workflowTraceParam.getValue();
        if (!userCanExecute(trace.getId())) {
            throw new SecurityException(TranslateUtil.getInstance().getValue("User %s does not have sufficient permissions to pause workflow %s",
                    UserLookup.getUser().getName(), trace.getId()));
        }
        // Pausing goes straight to the WorkflowRuntime service from the registry rather than
        // through the workflow factory.
        WorkflowRuntime runtime = ServiceRegistry.getInstance().getInstance(WorkflowRuntime.class);
        runtime.pauseWorkflow(trace.getId());
        return new JSONObject();
    }

    /**
     * Resume a workflow in progress.
     * 
     * @param workflowTraceParam The ID of the workflow to resume.
     * @return JSONObject Empty JSON object.
     */
    @PUT
    @Path("/resume")
    @Summary("Resume a workflow in progress")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject resumeWorkflow(
            @Required @Description("ID of the workflow to resume.") @QueryParam("workflow") WorkflowTraceParam workflowTraceParam)
            throws Exception {
        // Same permission check as pause, with no audit; resuming also goes through the
        // WorkflowRuntime service.
        WorkflowTrace trace = workflowTraceParam.getValue();
        if (!userCanExecute(trace.getId())) {
            throw new SecurityException(TranslateUtil.getInstance().getValue("User %s does not have sufficient permissions to resume workflow %s",
                    UserLookup.getUser().getName(), trace.getId()));
        }
        WorkflowRuntime runtime = ServiceRegistry.getInstance().getInstance(WorkflowRuntime.class);
        runtime.resumeWorkflow(trace.getId());
        return new JSONObject();
    }

    /**
     * Decides execute permission from the root activity's properties; the result is false when the
     * root is missing or carries none of the three request ids.
     */
    private boolean userCanExecute(UUID workflowId) {
        boolean result = false;

        WorkflowTrace workflowTrace = getWorkflowFactory().getWorkflowTraceById(workflowId);
        ActivityTrace rootActivity = workflowTrace.getRoot();
        if (rootActivity != null) {
            // The three checks run in sequence and each match overwrites result, so when several
            // ids are present the last applicable one wins. For example, a root with both a
            // process request id and an app request id uses the application request's answer
            // whenever the application and environment are readable.
            String processRequestId = rootActivity.getPropertyValue("process.request.id");
            if (!StringUtils.isEmpty(processRequestId)) {
                ProcessRequest request = FactoryLookup.getProcessRequestFactory().getProcessRequest(
                        UUIDUtil.fromString(processRequestId));
                result = request.userCanExecute();
            }
            String compRequestId = rootActivity.getPropertyValue("activity.comp.request.id");
            if (!StringUtils.isEmpty(compRequestId)) {
                ComponentProcessRequest request = getDeployRuntimeFactory()
                        .getComponentProcessRequest(UUIDUtil.fromString(compRequestId));
                // The component request's answer is used only if the user can read it; otherwise
                // result keeps its earlier value.
                if (request.hasRead()) {
                    result = request.userCanExecute();
                }
            }
            String appRequestId =
                    rootActivity.getPropertyValue("activity.app.request.id");
            if (!StringUtils.isEmpty(appRequestId)) {
                ApplicationProcessRequest request = getDeployRuntimeFactory()
                        .getApplicationProcessRequest(UUIDUtil.fromString(appRequestId));
                // Both the application and the environment must be readable before the request is
                // asked; otherwise the earlier result stands.
                if (request.getApplication().hasRead() && request.getEnvironment().hasRead()) {
                    result = request.userCanExecute();
                }
            }

        }

        return result;
    }
    
    /**
     * Each of these helpers looks its factory up on every call rather than caching it.
     */
    private WorkflowFactory getWorkflowFactory() {
        return FactoryLookup.getWorkflowFactory();
    }
    
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
    
    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }
}
