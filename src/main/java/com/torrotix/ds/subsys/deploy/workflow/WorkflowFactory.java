/*
 * Serves workflow traces and the requests behind them: loading traces, cancelling,
 * force-cancelling and continuing workflows, auditing cancellations, and cleaning up traces marked
 * deletable. Trace loading and workflow control go through the WorkflowRuntime's persistence
 * service and cancel methods, while cleanup and request lookups query the Hibernate session
 * directly. A cleanup pass fetches a batch of trace ids from DeletableTrace, deletes child logs
 * and collects generic child request ids, then removes the trace rows in chunks. Unloadable or
 * missing traces are taken off the DeletableTrace list instead. The DBOperator and WorkflowRuntime
 * suppliers are evaluated on each use, so these services are resolved only when a method needs
 * them.
 */
package com.torrotix.ds.subsys.deploy.workflow;

import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.air.workflow.persistence.TraceLoadResult;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.air.workflow.trace.WorkflowTrace;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.cleanup.UnloadableTrace;
import com.torrotix.ds.persistence.ChunkUtil;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.DBOperatorLookup;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.subsys.deploy.logs.AgentLogFileService;
import com.torrotix.ds.subsys.deploy.runtime.AbstractProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.locking.LockManager;
import com.torrotix.ds.subsys.process.PersistentProcess;
import com.torrotix.ds.subsys.process.activity.RunProcessActivity;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.process.request.ProcessRequestFactory;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.SecurityAuditHelper;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.query.Query;

/**
 * Database factory for workflow traces and their cancellation.
 */
public class WorkflowFactory extends DatabaseFactory {
    private static final Logger log = Logger.getLogger(WorkflowFactory.class);
    private final Auditor auditor;
    private final DeployRuntimeFactory deployRuntimeFactory;
    private final ProcessRequestFactory processRequestFactory;
    private final LockManager lockManager;
    private final Supplier<DBOperator> dbOperator;
    private final Supplier<WorkflowRuntime> workflowRuntime;

    /** Writes cancel audit entries. */
    static class Auditor {
        public void saveCancelAudit(String status, Class<?> clazz, String processName, String processId) {
            SecurityAuditHelper.saveCancelProcessAuditEntry(status, clazz, processName, processId);
        }

        public void saveForceCancelAudit(String status, Class<?> clazz, String processName, String processId) {
            SecurityAuditHelper.saveForceCancelProcessAuditEntry(status, clazz, processName, processId);
        }
    }

    /**
     * Supplies a new Auditor, the LockManager singleton and suppliers that look up the DBOperator
     * and WorkflowRuntime on every call.
     */
    public WorkflowFactory(
            SecurityResourceFactory securityResourceFactory,
            TeamFactory teamFactory,
            DeployRuntimeFactory deployRuntimeFactory,
            ProcessRequestFactory processRequestFactory) {
        this(securityResourceFactory, 
            teamFactory,
            new Auditor(),
            deployRuntimeFactory, 
            processRequestFactory,
            LockManager.getInstance(),
            () -> DBOperatorLookup.getDBOperator(),
            () -> ServiceRegistry.getInstance().getInstance(WorkflowRuntime.class));
    }
    
    /**
     * Each dependency is stored and then checked, so a null one throws NullPointerException during
     * construction.
     */
    WorkflowFactory(
            SecurityResourceFactory securityResourceFactory,
            TeamFactory teamFactory,
            Auditor auditor,
            DeployRuntimeFactory deployRuntimeFactory,
            ProcessRequestFactory processRequestFactory,
            LockManager lockManager,
            Supplier<DBOperator> dbOperator,
            Supplier<WorkflowRuntime> workflowRuntime) {
        super(securityResourceFactory, teamFactory);
        this.auditor = auditor;
        Objects.requireNonNull(auditor);
        this.deployRuntimeFactory = deployRuntimeFactory;
        Objects.requireNonNull(deployRuntimeFactory);
        this.processRequestFactory = processRequestFactory;
        Objects.requireNonNull(processRequestFactory);
        this.lockManager = lockManager;
        Objects.requireNonNull(lockManager);
        this.dbOperator = dbOperator;
        Objects.requireNonNull(dbOperator);
        this.workflowRuntime = workflowRuntime;
        Objects.requireNonNull(workflowRuntime);
    }
    
    /**
     * Obtains the workflow trace for a given id.
     * 
     * @param workflowTraceId the trace's id
     * @return the workflow trace or null
     */
    public WorkflowTrace getWorkflowTraceById(UUID workflowTraceId) {
        WorkflowTrace result = null;
        
        // A null id short-circuits to null without touching the runtime, which
        // getActivityTraceForApproval relies on.
        if (workflowTraceId != null) {
            WorkflowRuntime workflowRuntime = getWorkflowRuntime();
            result = workflowRuntime.getPersistenceService().loadWorkflowTrace(workflowTraceId);
        }
        
        return result;
    }
    
    /**
     * For a given Approval, return the corresponding ActivityTrace
     * @param approval
     * @return the root activity trace or null
     */
    public ActivityTrace getActivityTraceForApproval(Approval approval) {
        ActivityTrace result = null;
        
        // The approval itself must be non-null. An approval with no workflow id, or whose trace no
        // longer loads, yields null.
        UUID workflowTraceId = approval.getWorkflowId();
        if (workflowTraceId != null) {
            WorkflowTrace workflowTrace = getWorkflowTraceById(workflowTraceId);
            
            if (workflowTrace != null) {
                result = workflowTrace.getRoot();
            }
        }
        
        return result;
    }

    /**
     * Cancels approval workflow if found
     * @param approval
     * @return whether a workflow was found and canceled
     */
    public boolean cancelApprovalWorkflow(Approval approval) {
        boolean results = false;
        
        ActivityTrace approvalTrace = getActivityTraceForApproval(approval);
        // Returns false without contacting the runtime when no trace is found. Otherwise the
        // cancel is requested through the trace's workflow id, and the returned future is not
        // awaited.
        if (approvalTrace != null) {
            WorkflowRuntime runtime = getWorkflowRuntime();
            
            WorkflowTrace workflowTrace = approvalTrace.getWorkflowTrace();
            runtime.cancelWorkflow(workflowTrace.getId());
            results = true;
        }
        
        return results;
    }

    /**
     * @param workflowTraceId The id of a workflow trace to cancel
     * @return a future representing the cancellation task.
     */
    public Future<?> cancelWorkflow(UUID workflowTraceId) {
        WorkflowRuntime runtime = getWorkflowRuntime();
        return runtime.cancelWorkflow(workflowTraceId);
    }

    public Future<?> forceCancelWorkflow(UUID workflowTraceId) {
        WorkflowRuntime runtime = getWorkflowRuntime();
        // The runtime receives a callback that runs in a synchronous database operation. The
        // callback reloads the trace, marks the app, component and generic requests referenced by
        // its root as CANCELED, and releases the locks held by the trace's process request in the
        // same transaction context.
        return runtime.forceCancelWorkflow(workflowTraceId, () ->
            getDBOperator().runSync(null, txContext -> {
                WorkflowTrace workflowTrace = getWorkflowTraceById(workflowTraceId);
                forceCancelProcessInternal(workflowTrace.getRoot());
                releaseLocksInternal(workflowTrace, txContext);
            }));
    }
    
    /**
     * Continues a paused workflow.
     * 
     * @param continuation the continuation object for the workflow to continue
     * @return a future representing the continuation task.
     */
    public Future<?> continueWorkflow(Continuation continuation) {
        WorkflowRuntime runtime = getWorkflowRuntime();
        return runtime.continueWorkflow(continuation);
    }
    
    /**
     * Gets Workflow Audit Trace to Delete.
     * @param recordCount The number of traces to get
     * 
     * @return the load results of the traces to delete
     */
    public List<TraceLoadResult> getWorkflowTracesToDelete(int recordCount) {
        // recordCount caps the batch size. The query has no ordering, so which deletable ids come
        // back is left to the database.
        List<UUID> uuids = getSession().createQuery("select id from DeletableTrace", UUID.class)
                .setMaxResults(recordCount)
                .list();
        
        return getWorkflowRuntime().getPersistenceService().loadWorkflowTraces(uuids);
    }
    
    /**
     * Records an unloadable workflow in the unloadable traces table.
     * 
     * @param workflowTraceId - A workflow trace Id to mark as unloadable
     */
    public void updateForUnloadableWorkflowTrace(UUID workflowTraceId) {
        // The marker row is saved first, and then the id is removed from DeletableTrace so that
        // getWorkflowTracesToDelete stops returning it.
        getSession().save(new UnloadableTrace(workflowTraceId));
        deleteDeletableTrace(workflowTraceId);
    }
    
    /**
     * Removes a missing workflow trace from the deletable traces.
     * 
     * @param workflowTraceId - A workflow trace Id that could not be found
     */
    public void updateForMissingWorkflowTrace(UUID workflowTraceId) {
        deleteDeletableTrace(workflowTraceId);
    }
    
    /**
     * Deletes deletable trace.
     * 
     * @param workflowTraceId
     */
    private void deleteDeletableTrace(UUID workflowTraceId) {
        // Deleting an id that is absent affects zero rows and does not throw.
        getSession().createQuery("delete from DeletableTrace where id = :traceId")
            .setParameter("traceId", workflowTraceId)
            .executeUpdate();
    }

    /**
     * Deletes the logs related to the trace root activity and gets the children generic processes
     * @param rootWorkflowTrace
     * @return the generic processes' ids
     */
    public List<UUID> deleteLogsAndGetGenericProcessesForTrace(WorkflowTrace rootWorkflowTrace) {   
        List<UUID> genericRequestIds = new ArrayList<>();
        // A null trace gives an empty list. Only the root's direct children are examined; deeper
        // descendants are neither collected nor have their logs deleted.
        if (rootWorkflowTrace != null) {
            ActivityTrace rootActivityTrace = rootWorkflowTrace.getRoot();
            
            for (ActivityTrace childActivityTrace : rootActivityTrace.getChildren()) {
                //find generic process sub requests and add to list for future removal          
                if (childActivityTrace.getActivityClassName().equals(RunProcessActivity.class.getName())) {
                    if (childActivityTrace.getPropertyValue("childRequestId") != null) {
                        UUID childRequestId = UUIDUtil.fromString(childActivityTrace.getPropertyValue("childRequestId"));
                        genericRequestIds.add(childRequestId);
                    }
                }
                
                //delete from server the logs associated with the child activity
                String logReferenceId = childActivityTrace.getPropertyValue("activity.log.id");
                AgentLogFileService agentLogFileService = ServiceRegistry.getInstance().getInstance(AgentLogFileService.class);
                // Children with no log id are skipped. A failed deletion is logged and the loop
                // continues, so one bad log does not stop the remaining children.
                if (StringUtils.isNotEmpty(logReferenceId)) {
                    try {
                        agentLogFileService.deleteLogFiles(logReferenceId);
                    }
                    catch (IOException e) {
                        log.error(e.getMessage(), e); 
                    }
                }
            }         
        }
        
        return genericRequestIds;
    }
    
    /**
     * Deletes workflow trace records for the given list of ids
     * 
     * @param recordIds
     */
    public void deleteWorkflowTraceRecords(List<UUID> recordIds) {
        // Both queries are built once and reused for every chunk by rebinding recordIds. For each
        // chunk, DeletableTrace rows are removed before WorkflowTraceRecord rows.
        Query<?> deleteDeletableTrace = getSession()
                .createQuery("delete from DeletableTrace trace where trace.id in (:recordIds)");
        
        Query<?> deleteRecordsQuery = getSession()
                .createQuery("delete from WorkflowTraceRecord trace where trace.id in (:recordIds)");
        
        // ChunkUtil splits the id list so that each IN clause gets a bounded sub-list instead of
        // the whole list at once.
        for (List<UUID> ids : ChunkUtil.chunkInClause(recordIds)) {
            deleteDeletableTrace.setParameterList("recordIds", ids);
            deleteDeletableTrace.executeUpdate();
            
            deleteRecordsQuery.setParameterList("recordIds", ids);
            deleteRecordsQuery.executeUpdate();
        }
    }
    
    /**
     * Audits a canceled workflow
     * @param workflowTraceId
     * @param status
     */
    public void auditCancelWorkflow(UUID workflowTraceId, String status) {
        // If no request matches, getWorkflowProcess receives null, and none of its instanceof
        // tests pass, so the error branch is taken instead of an audit.
        AbstractEntity<UUID> processRequest = getWorkflowProcessRequest(workflowTraceId);
        PersistentProcess process = getWorkflowProcess(processRequest);

        if (process == null) {
            log.error("Could not find a corresponding process related to the given workflowId: " + workflowTraceId);
        }
        else {
            auditor.saveCancelAudit(status, process.getClass(), process.getName(), processRequest.getId().toString());
        }
    }
    
    /**
     * Audits a force canceled workflow
     * @param workflowTraceId
     * @param status
     */
    public void auditForceCancelWorkflow(UUID workflowTraceId, String status) {
        // Same lookup and null handling as auditCancelWorkflow; only the audit entry type differs.
        AbstractEntity<UUID> processRequest = getWorkflowProcessRequest(workflowTraceId);
        PersistentProcess process = getWorkflowProcess(processRequest);

        if (process == null) {
            log.error("Could not find a corresponding process related to the given workflowId: " + workflowTraceId);
        }
        else {
            auditor.saveForceCancelAudit(status, process.getClass(), process.getName(), processRequest.getId().toString());
        }
    }
    
    /**
     * Retrieves an audit entries' processRequest related to the found trace
     * @param workflowId
     * @return the process request
     */
    public AbstractProcessRequest getWorkflowProcessRequest(UUID workflowId) {
        AbstractProcessRequest result;
        
        // The three request types are tried in order, and the first match wins. For example, an id
        // stored on a ComponentProcessRequest only is found by the second query. uniqueResult
        // throws if more than one row of a type matches, and null comes back when none match.
        final Query<ApplicationProcessRequest> applicationProcessQuery = getSession()
                .createQuery("from    ApplicationProcessRequest apr "
                        + "where    metadata.id = :workflowId", ApplicationProcessRequest.class);
        applicationProcessQuery.setParameter("workflowId", workflowId);
        result = applicationProcessQuery.uniqueResult();
        if (result != null) {
            return result;
        }
        
        final Query<ComponentProcessRequest> componentProcessQuery = getSession()
                .createQuery("from    ComponentProcessRequest cpr "
                        + "where    metadata.id = :workflowId", ComponentProcessRequest.class);
        componentProcessQuery.setParameter("workflowId", workflowId);
        result = componentProcessQuery.uniqueResult();
        if (result != null) {
            return result;
        }
        
        final Query<ProcessRequest> processQuery = getSession()
                .createQuery("from    ProcessRequest pr "
                        + "where    metadata.id = :workflowId", ProcessRequest.class);
        processQuery.setParameter("workflowId", workflowId);
        result = processQuery.uniqueResult();
        
        return result;
    }
      
    /**
     * Retrieves the process of the given process request
     * @param processRequest
     * @return the process
     */
    private PersistentProcess getWorkflowProcess(AbstractEntity<UUID> processRequest) {
        PersistentProcess result = null;
        
        // The branches test the concrete request types in the same order as the lookup. Any other
        // entity, or null, leaves the result null.
        if (processRequest instanceof ApplicationProcessRequest) {
            ApplicationProcessRequest applicationProcessRequest = (ApplicationProcessRequest) processRequest;
            result = applicationProcessRequest.getApplicationProcess();
        } else if (processRequest instanceof ComponentProcessRequest) {
            ComponentProcessRequest componentProcessRequest = (ComponentProcessRequest) processRequest;
            result = componentProcessRequest.getComponentProcess();
        } else if (processRequest instanceof ProcessRequest) {
            ProcessRequest genericProcessRequest = (ProcessRequest) processRequest;
            result = genericProcessRequest.getProcess();
        }
        
        return result;
    }

    protected void forceCancelProcessInternal(ActivityTrace rootActivityTrace) {
        // All three steps share one try, so an exception in an earlier step is logged and the
        // later steps are skipped.
        try {
            forceCancelAppProcess(rootActivityTrace);
            forceCancelCompProcess(rootActivityTrace);
            forceCancelProcess(rootActivityTrace);
        }
        catch (Exception e) { 
            log.error("Exception while force canceling:", e);
        }
    }

    private void forceCancelAppProcess(ActivityTrace rootActivityTrace) {
        // A missing property gives null and the step does nothing. A present value must parse as a
        // UUID, or the exception ends the force cancel in the caller's catch.
        UUID appProcessRequestId = checkNullAndApply(
                rootActivityTrace.getPropertyValue("activity.app.request.id"), UUIDUtil::fromString);
        if (appProcessRequestId != null) {
            ApplicationProcessRequest request =
                deployRuntimeFactory.getApplicationProcessRequestWithoutSecurity(appProcessRequestId);
            // Only the result field is changed on the loaded request; persisting it is left to the
            // enclosing database operation.
            request.setResult(ExecutionResult.CANCELED);
        }
    }

    private void forceCancelCompProcess(ActivityTrace rootActivityTrace) {
        // Same pattern as the app step, but it reads the component request id property and loads
        // through the deploy runtime factory.
        UUID compProcessRequestId = checkNullAndApply(
                rootActivityTrace.getPropertyValue("activity.comp.request.id"), UUIDUtil::fromString);
        if (compProcessRequestId != null) {
            ComponentProcessRequest request =
                deployRuntimeFactory.getComponentProcessRequestWithoutSecurity(compProcessRequestId);
            request.setResult(ExecutionResult.CANCELED);
        }
    }

    private void forceCancelProcess(ActivityTrace rootActivityTrace) {
        // Generic process requests are loaded through the process request factory instead of the
        // deploy runtime factory.
        UUID processRequestId = checkNullAndApply(
                rootActivityTrace.getPropertyValue("process.request.id"), UUIDUtil::fromString);
        if (processRequestId != null) {
            ProcessRequest request =
                processRequestFactory.getProcessRequestWithoutSecurity(processRequestId);
            request.setResult(ExecutionResult.CANCELED);
        }
    }

    protected void releaseLocksInternal(WorkflowTrace workflowTrace, DBOperation.TxContext txContext) {
        UUID workflowTraceId = workflowTrace.getId();
        // The acquirer is the id of the request found by getWorkflowProcessRequest. When no
        // request matches, no locks are released.
        UUID acquirerId = checkNullAndApply(getWorkflowProcessRequest(workflowTraceId), AbstractEntity::getId);
        if (acquirerId != null) {
            getLockManager().releaseLocksForAcquirer(acquirerId, txContext);    
        }
    }

    /**
     * Applies converter only to a non-null value, so null stays null. For example, a missing
     * "process.request.id" property yields a null id.
     */
    private static <V, T> T checkNullAndApply(V value, Function<V, T> converter) {
        if (value != null) {
            return converter.apply(value);
        }
        return null;
    }

    private WorkflowRuntime getWorkflowRuntime() {
        // Calls the supplier each time, so the default wiring re-queries the ServiceRegistry on
        // every use.
        return this.workflowRuntime.get();
    }

    private LockManager getLockManager() {
        return this.lockManager;
    }

    private DBOperator getDBOperator() {
        return this.dbOperator.get();
    }
}
