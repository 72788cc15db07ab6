/*
 * Streams one workflow trace, and the traces of the requests it started, to the client as a single
 * zip archive compressed at the best deflate level. Callers are meant to run assertRead before
 * write: it finds the request or approval named on the trace's root activity and checks that the
 * caller may read it. write sets up the zip stream, then addTraceToZip and addChildActivitiesToZip
 * call each other recursively. Each trace gets a folder holding trace.json, each child component
 * or process request gets a nested folder, and plugin-step log files are copied in. assertRead,
 * getTraceFileName and getTraceJson test the same four root properties in the same order, so the
 * first one present decides the trace's kind in all three.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.air.workflow.trace.WorkflowMetadata;
import com.torrotix.air.workflow.trace.WorkflowTrace;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.logs.AgentLogFileService;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.ProcessRequestBase;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.workflow.WorkflowFactory;
import com.torrotix.ds.subsys.deploy.workflow.activity.PluginCommandActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.RunComponentProcessActivity;
import com.torrotix.ds.subsys.process.activity.RunProcessActivity;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.process.request.ProcessRequestFactory;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.ds.subsys.task.domain.TaskFactory;
import com.torrotix.ds.util.file.FileFactory;
import com.torrotix.ds.web.rest.ImportExportHelper;
import com.torrotix.ds.web.rest.approval.ApprovalResource;
import com.torrotix.ds.web.rest.process.ProcessRequestResource;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

public class WorkflowTraceZipFileStreamingOutput implements StreamingOutput {

    /**
     * Buffer size for the response stream: 64 × 1024 = 65536 bytes.
     */
    private final int BUFFER_SIZE = 64 * 1024;
    private static final Logger log = Logger.getLogger(WorkflowTraceZipFileStreamingOutput.class);
    /**
     * The three resource singletons are fetched once in the constructor and used only by
     * getTraceJson to build each trace's JSON.
     */
    ApprovalResource approvalResource;
    WorkflowTraceResource workflowTraceResource;
    ProcessRequestResource processRequestResource;

    /**
     * Id of the top-level trace only; nested traces are passed as method arguments instead of
     * stored here.
     */
    UUID workflowTraceId;

    public WorkflowTraceZipFileStreamingOutput(UUID id) {
        approvalResource = ApprovalResource.getInstance();
        workflowTraceId = id;
        processRequestResource = ProcessRequestResource.getInstance();
        workflowTraceResource = WorkflowTraceResource.getInstance();
    }

    /**
     * ensure that the current user may read the request or approval behind the trace
     */
    public void assertRead() throws Exception {
        WorkflowTrace workflowTrace = getWorkflowFactory().getWorkflowTraceById(workflowTraceId);

        ActivityTrace rootActivityTrace = workflowTrace.getRoot();
        // Look for four types of trace, appProcessRequest, compProcessRequest, processRequest (process designer) and approval
        String appRequestIdString = rootActivityTrace.getPropertyValue("activity.app.request.id");
        String compRequestIdString = rootActivityTrace.getPropertyValue("activity.comp.request.id");
        String processIdString = rootActivityTrace.getPropertyValue("process.request.id");
        String approvalIdString = rootActivityTrace.getPropertyValue("approvalId");

        // Only the first id present, in the order app, component, process, approval, is checked,
        // even if the root carries more than one.
        if (appRequestIdString != null) {
            // This is an app process request, check the access
            ApplicationProcessRequest applicationProcessRequest =
                    getDeployRuntimeFactory().getApplicationProcessRequest(UUIDUtil.fromString(appRequestIdString));
            applicationProcessRequest.assertRead();
        }
        else if (compRequestIdString != null) {
            // This is an comp process request, check the access
            ComponentProcessRequest componentProcessRequest =
                    getDeployRuntimeFactory().getComponentProcessRequest(UUIDUtil.fromString(compRequestIdString));
            componentProcessRequest.assertRead();
        }
        else if (processIdString != null) {
            // This is a process request, check the access
            ProcessRequest processRequest =
                    getProcessRequestFactory().getProcessRequest(UUIDUtil.fromString(processIdString));
            processRequest.assertRead();
        }
        else if (approvalIdString != null) {
            // For an approval, read access is checked on the process request that owns the
            // approval rather than on the approval itself.
            Approval approval = getTaskFactory().getApprovalForId(UUIDUtil.fromString(approvalIdString));

            ProcessRequestBase processRequestBase =
                    getDeployRuntimeFactory().getProcessRequestForApproval(approval);
            processRequestBase.assertRead();
        }
        else {
            // A root with none of the four ids is rejected with an exception, so no archive should
            // be built for such a trace.
            log.error("WorkflowTrace without associated request or approval has been requested.");
            throw new TranslatableException("Invalid Trace requested.");
        }
    }

    /**
     * Wraps the response in a 64 KiB buffer and a zip stream, then adds the root trace with a null
     * prefix so that its folder sits at the top of the archive.
     */
    @Override
    public void write(OutputStream outputStream) throws IOException, WebApplicationException {
        //turn on zip compression
        BufferedOutputStream bufferedOutputStream = getFileFactory().createBufferedOutputStream(outputStream, BUFFER_SIZE);
        ZipArchiveOutputStream zip = getFileFactory().createZipArchiveOutputStream(bufferedOutputStream);
        zip.setMethod(ZipEntry.DEFLATED);
        zip.setLevel(Deflater.BEST_COMPRESSION);

        try {
            addTraceToZip(workflowTraceId, zip, null );
        }
        catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            // Any failure is logged with its stack trace and rethrown as a WebApplicationException,
            // wrapping the exception unless it already is one.
            if (ex instanceof WebApplicationException) {
                throw (WebApplicationException) ex;
            }
            throw new WebApplicationException(ex);
        }
        // Reached only when every entry was written; closing finishes the archive by writing its
        // central directory.
        zip.close();
    }

    /**
     * Writes a folder entry named after the trace's kind and id, under prefix if one is given,
     * then a trace.json entry inside it, then recurses into the children with that folder as their
     * prefix. For example, prefix "web-deploy/" and component request id abc give
     * "web-deploy/compProcessRequest-abc/" and "web-deploy/compProcessRequest-abc/trace.json".
     */
    void addTraceToZip(UUID workflowTraceId, ZipArchiveOutputStream zip, String prefix) throws Exception {
        WorkflowTrace workflowTrace = getWorkflowFactory().getWorkflowTraceById(workflowTraceId);
        String traceFilename = getTraceFileName(workflowTrace);
        traceFilename = prefix == null ? traceFilename : prefix + traceFilename;
        // The trailing slash makes the zip entry a directory and also serves as the separator for
        // every entry below it.
        traceFilename = traceFilename + "/";
        // A directory entry carries no data, so it is opened and closed straight away.
        zip.putArchiveEntry(new ZipArchiveEntry(traceFilename));
        zip.closeArchiveEntry();

        zip.putArchiveEntry(new ZipArchiveEntry(traceFilename + "trace.json"));

        JSONObject traceJson = getTraceJson(workflowTrace);
        // The JSON text is written as UTF-8 bytes so that the entry's encoding does not depend on
        // the platform default.
        byte[] bytes = traceJson.toString().getBytes(StandardCharsets.UTF_8);
        zip.write(bytes, 0, bytes.length);

        zip.closeArchiveEntry();
        addChildActivitiesToZip(workflowTraceId, zip, traceFilename);
    }

    /**
     * Folder name is the kind followed by the raw id string. When no id is present it is "", so
     * the folder becomes just the prefix plus "/", which is "/" at the root.
     */
    String getTraceFileName(WorkflowTrace workflowTrace) {
        ActivityTrace rootActivityTrace = workflowTrace.getRoot();
        String appRequestIdString = rootActivityTrace.getPropertyValue("activity.app.request.id");
        String compRequestIdString = rootActivityTrace.getPropertyValue("activity.comp.request.id");
        String processIdString = rootActivityTrace.getPropertyValue("process.request.id");
        String approvalIdString = rootActivityTrace.getPropertyValue("approvalId");

        if (appRequestIdString != null) {
            return "appProcessRequest-" + appRequestIdString;
        }
        else if (compRequestIdString != null) {
            return "compProcessRequest-" + compRequestIdString;
        }
        else if (processIdString != null) {
            return "processRequest-" + processIdString;
        }
        else if (approvalIdString != null) {
            return "approval-" + approvalIdString;
        }
        else {
            return "";
        }
    }

    /**
     * Fetches the full trace JSON from the resource that serves the trace's kind. With no id
     * present, trace.json holds an empty object "{}".
     */
    JSONObject getTraceJson(WorkflowTrace workflowTrace) throws Exception{
        ActivityTrace rootActivityTrace = workflowTrace.getRoot();
        String appRequestIdString = rootActivityTrace.getPropertyValue("activity.app.request.id");
        String compRequestIdString = rootActivityTrace.getPropertyValue("activity.comp.request.id");
        String processIdString = rootActivityTrace.getPropertyValue("process.request.id");
        String approvalIdString = rootActivityTrace.getPropertyValue("approvalId");


        if (appRequestIdString != null) {
            return workflowTraceResource.getApplicationProcessExecution(UUIDUtil.fromString(appRequestIdString));
        }
        else if (compRequestIdString != null) {
            return workflowTraceResource.getComponentProcessExecution(UUIDUtil.fromString(compRequestIdString));
        }
        else if (processIdString != null) {
            return processRequestResource.getProcessRequestTrace(UUIDUtil.fromString(processIdString));
        }
        else if (approvalIdString != null) {
            return approvalResource.getApprovalWithTrace(UUIDUtil.fromString(approvalIdString));
        }
        else {
            return new JSONObject();
        }
    }

    /**
     * Walks all descendants of the root activity in three passes: component-process runs, then
     * generic process runs, then plugin steps. A null prefix is treated as "".
     */
    void addChildActivitiesToZip(UUID workflowTraceId, ZipArchiveOutputStream zip, String prefix) throws Exception {
        if (prefix == null) {
            prefix = "";
        }
        WorkflowTrace workflowTrace = getWorkflowFactory().getWorkflowTraceById(workflowTraceId);
        ActivityTrace rootActivityTrace = workflowTrace.getRoot();
        for (ActivityTrace childTrace : rootActivityTrace.getDescendantsWithClass(RunComponentProcessActivity.class)) {
            String compReqId = childTrace.getPropertyValue("activity.comp.request.id");
            // Activities without a component request id are skipped.
            if (compReqId != null) {
                ComponentProcessRequest childRequest = getDeployRuntimeFactory().getComponentProcessRequest(UUIDUtil.fromString(compReqId));
                // The child folder name is "<component>-<process>" made safe by getValidFileName,
                // and addTraceToZip adds its own request folder under it. For example, component
                // web and process deploy under "appProcessRequest-1/" give
                // "appProcessRequest-1/web-deploy/compProcessRequest-<id>/".
                String childPrefix = prefix +
                    ImportExportHelper.getValidFileName(childRequest.getComponent().getName() + "-" + childRequest.getComponentProcess().getName()) + "/";
                addTraceToZip(childRequest.getWorkflowMetadata().getWorkflowTraceId(), zip, childPrefix);
            }
        }

        for (ActivityTrace childTrace : rootActivityTrace.getDescendantsWithClass(RunProcessActivity.class)) {
            String requestId = childTrace.getPropertyValue("childRequestId");
            if (requestId != null) {
                ProcessRequest processRequest = FactoryLookup.getProcessRequestFactory().getProcessRequest(UUIDUtil.fromString(requestId));
                WorkflowMetadata metadata = processRequest.getMetadata();
                // A process request without metadata has no trace to follow, so it is skipped.
                if (metadata != null) {
                    String childPrefix = prefix +
                        ImportExportHelper.getValidFileName(processRequest.getProcess().getName()) + "/";
                    addTraceToZip(metadata.getWorkflowTraceId(), zip, childPrefix);
                }
            }
        }

        // Each plugin step with a log id gets a folder named from the step's name, directly under
        // the current prefix, holding its log files.
        for (ActivityTrace childTrace : rootActivityTrace.getDescendantsWithClass(PluginCommandActivity.class)) {
            String logReferenceId = childTrace.getPropertyValue("activity.log.id");
            if (logReferenceId != null ) {
                String logPrefix = ImportExportHelper.getValidFileName(childTrace.getName()) + "/";
                // The folder entry is written before the logs are looked up, so it exists, empty,
                // even when no logs are returned.
                zip.putArchiveEntry(new ZipArchiveEntry(prefix + logPrefix));
                zip.closeArchiveEntry();

                AgentLogFileService agentLogFileService = getServiceRegistry().getInstance(AgentLogFileService.class);
                File[] logFiles = agentLogFileService.getLogFiles(logReferenceId);
                // A null list means the logs could not be obtained; the step is logged at debug
                // level and the scan moves on.
                if (logFiles == null) {
                    log.debug(String.format("Unable to download log files for %s; processes may still be running.", logReferenceId));
                    continue;
                }
                for (File logFile : logFiles) {
                    zip.putArchiveEntry(new ZipArchiveEntry(prefix + logPrefix + logFile.getName()));
                    // Log contents pass through the file factory's date-time-removing stream
                    // before they are copied into the entry.
                    InputStream pluginFileStream = getFileFactory().createDateTimeRemovingInputStream(logFile);
                    try {
                        getFileFactory().copy(pluginFileStream, zip);
                    }
                    finally {
                        pluginFileStream.close();
                    }
                    zip.closeArchiveEntry();
                }
            }
        }
    }

    /**
     * Factories are looked up on every call instead of being cached in fields.
     */
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }

    private TaskFactory getTaskFactory() {
        return FactoryLookup.getTaskFactory();
    }

    private ProcessRequestFactory getProcessRequestFactory() {
        return FactoryLookup.getProcessRequestFactory();
    }

    private FileFactory getFileFactory() {
        return FactoryLookup.getFileFactory();
    }

    private WorkflowFactory getWorkflowFactory() {
        return FactoryLookup.getWorkflowFactory();
    }

    /**
     * Protected, unlike the factory getters, so a subclass can supply another registry.
     */
    protected ServiceRegistry getServiceRegistry() {
        return ServiceRegistry.getInstance();
    }
}
