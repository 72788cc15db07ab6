/*
 * Runs as a single daemon thread that polls the integration provider for pattern stack resources
 * and resumes waiting workflows when a stack reaches a final state. syncStackResource is shared by
 * the activity's first call and by the background loop: it fetches resources, derives a result,
 * stores both on the record, and queues the continuation for after commit once the result is
 * final. The thread starts at most once, either from startService when unfinished records exist or
 * from the first syncStackResource call. Each loop pass handles one record in its own transaction
 * and sleeps 5 s when no record is due.
 */
package com.torrotix.ds.pattern.automation;

import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.air.workflow.WorkflowRuntimeLookup;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProvider;
import com.torrotix.ds.domain.integration.pattern.model.ULandscaperFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.persistence.hibernate.TxManagerReference;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class StackExecutionService extends Thread {
    private static final Logger log = Logger.getLogger(StackExecutionService.class);

    /**
     * Built at class load; the private constructor calls FactoryLookup at that point.
     */
    private static StackExecutionService instance = new StackExecutionService();

    private final UserLookupWrapper userLookup;
    private final TxManagerReference txManager;
    private final StackExecutionRecordFactory recordFactory;
    private final ULandscaperFactoryCreator landscaperFactoryCreator;
    private final WorkflowRuntimeLookup workflowRuntimeLookup;
    private final AtomicStarter starter;

    public static StackExecutionService getInstance() {
        return instance;
    }

    /**
     * Custom runnable for transferring workflow continuation
     * to the queues for post commit work.
     */
    static class PatternResourceWorkflowContinuationHandler implements Runnable {
        private final Continuation continuation;
        private final WorkflowRuntimeLookup workflowRuntimeLookup;

        private PatternResourceWorkflowContinuationHandler(Continuation continuation, WorkflowRuntimeLookup workflowRuntimeLookup) {
            this.continuation = continuation;
            this.workflowRuntimeLookup = workflowRuntimeLookup;
        }

        @Override
        public void run() {
            WorkflowRuntime workflowRuntime = workflowRuntimeLookup.getWorkflowRuntime();
            workflowRuntime.continueWorkflow(continuation);
        }
    }

    @FunctionalInterface
    interface ULandscaperFactoryCreator {
        ULandscaperFactory create(PatternIntegrationProvider integrationProvider);
    }

    static class AtomicStarter {
        private final AtomicBoolean started = new AtomicBoolean();

        /**
         * Returns "true" only once
         */
        public boolean start() {
            return started.compareAndSet(false, true);
        }
    }

    /**
     * volatile so the write in stopService is seen by the polling thread.
     */
    private volatile boolean interrupted = false;

    private StackExecutionService() {
        this(
            UserLookupWrapper.INSTANCE,
            UDTxManagerReference.INSTANCE,
            FactoryLookup.getStackExecutionRecordFactory(),
            ULandscaperFactory::new,
            () -> ServiceRegistry.getInstance().getInstance(WorkflowRuntime.class),
            new AtomicStarter()
        );
    }

    protected StackExecutionService(UserLookupWrapper userLookup, TxManagerReference txManager,
            StackExecutionRecordFactory recordFactory, ULandscaperFactoryCreator landscaperFactoryCreator,
            WorkflowRuntimeLookup workflowRuntimeLookup, AtomicStarter starter) {
        this.userLookup = Objects.requireNonNull(userLookup);
        this.txManager = Objects.requireNonNull(txManager);
        this.recordFactory = Objects.requireNonNull(recordFactory);
        this.landscaperFactoryCreator = Objects.requireNonNull(landscaperFactoryCreator);
        this.workflowRuntimeLookup = Objects.requireNonNull(workflowRuntimeLookup);
        this.starter = Objects.requireNonNull(starter);

        // A daemon thread does not keep the JVM alive.
        this.setName("StackExecutionService-background-sync");
        this.setDaemon(true);
    }

    private JSONArray getResources(StackExecutionRecord record) throws IOException, JSONException {
        PatternIntegrationProvider integrationProvider = record.getProvider();

        if (log.isDebugEnabled()) {
            log.debug("Fetching resources for the stack : " + record.getStackId());
        }

        ULandscaperFactory factory = landscaperFactoryCreator.create(integrationProvider);
        JSONArray resources = factory.getEnvironmentResources(record.getStackId());

        if (log.isDebugEnabled()) {
            log.debug("Resources from stack : " + record.getStackId() + ", resource : " + resources);
        }

        return resources;
    }

    /**
     * Common code path for getting and evaluating stack resources
     * and constructing the data of the record.
     *
     * If "executionContext" is {@code null},
     * post-commit work will be queued vs the underlying
     * {@link TxManagerReference} for the thread
     * calling this code path.
     */
    public void syncStackResource(StackExecutionRecord record, ExecutionContext executionContext) {
        ExecutionResult result = null;
        try {
            doStart();

            JSONArray resources = getResources(record);

            // A null or empty array leaves result null and resourceData unchanged, so the record
            // stays in progress and is polled again.
            if (resources != null && resources.length() > 0) {
                result = getExecutionResult(resources);

                record.setResourceData(resources.toString());
            }
        }
        catch (Exception ex) {
            // Any exception, including a provider IO failure or a resource without resourceStatus,
            // marks the record FAULTED and keeps the resource data from the previous sync.
            result = ExecutionResult.FAULTED;
        }
        finally {
            // Setting the result in the finally means a fault is recorded even when fetching
            // throws.
            record.setResult(result);

            // only resume the workflow once the
            // result is persisted
            if (result != null) {
                queuePostCommitWork(record, executionContext);
            }
        }

        // The timestamp pushes this record behind the others, and getNextRecordToUpdate skips it
        // for 3 s.
        record.setLastUpdated(System.currentTimeMillis());
    }

    private void queuePostCommitWork(StackExecutionRecord record, ExecutionContext executionContext) {
        Continuation continuation = record.getContinuation();
        Runnable postCommitWork = new PatternResourceWorkflowContinuationHandler(continuation, workflowRuntimeLookup);

        // reuse the workflow's work queue if possible
        if (executionContext != null) {
            // The activity path passes its context; the background path passes null and uses the
            // transaction manager's queue instead.
            executionContext.queuePostCommitWork(postCommitWork);
        }
        else {
            txManager.queuePostCommitWork(postCommitWork);
        }
    }

    /**
     * Walks resources in order. A status ending in _FAILED gives FAULTED and stops the walk.
     * CREATE_IN_PROGRESS or a status ending in UPDATE_IN_PROGRESS gives null and stops. A status
     * ending in INIT_COMPLETE sets null but keeps going, so a later _FAILED or DELETE_COMPLETE
     * still overrides it. DELETE_COMPLETE gives CANCELED and stops. Other statuses leave the value
     * unchanged. For example, [CREATE_COMPLETE, CREATE_FAILED] gives FAULTED, and
     * [X_INIT_COMPLETE, CREATE_COMPLETE] gives null.
     */
    private ExecutionResult getExecutionResult(JSONArray resources) throws JSONException {
        ExecutionResult result = ExecutionResult.SUCCEEDED;

        for (int x = 0; x < resources.length(); x++) {
            JSONObject resource = resources.getJSONObject(x);

            String status = resource.getString("resourceStatus");
            if (status.endsWith("_FAILED")) {
                result = ExecutionResult.FAULTED;
                break;
            }
            else if (status.equals("CREATE_IN_PROGRESS") || status.endsWith("UPDATE_IN_PROGRESS")) {
                result = null;
                break;
            }
            else if (status.endsWith("INIT_COMPLETE")) {
                result = null;
            }
            else if (status.equals("DELETE_COMPLETE")) {
                result = ExecutionResult.CANCELED;
                break;
            }
        }
        return result;
    }

    public void startService() {
        // The transaction covers only the existence check.
        txManager.begin();
        try {
            boolean shouldStart = getStackExecutionRecordFactory().hasRecordsToUpdate();

            // only start the thread when there are records to update;
            // doStart() ensures it is started once
            if (shouldStart) {
                doStart();
            }
        } finally {
            txManager.end();
        }
    }

    /**
     * This method ensures that this service is started once.
     */
    private void doStart() {
        // compareAndSet makes sure only one caller reaches start(); calling Thread.start a second
        // time would throw IllegalThreadStateException.
        if (starter.start()) {
            start();
        }
    }

    public void stopService() {
        // The flag ends the loop at the next check, and interrupt breaks a sleep that is in
        // progress.
        interrupted = true;
        interrupt();
    }

    @Override
    public void run() {
        while (!interrupted) {
            try {
                // when no record was updated,
                // wait before polling again
                boolean updated = pollRecordUpdates();

                if (!updated) {
                    try {
                        TimeUnit.SECONDS.sleep(5);
                    }
                    catch (InterruptedException ignored) {
                        // An interrupt during the sleep ends the loop at once.
                        break;
                    }
                }
            }
            catch (Throwable t) {
                log.error("Error while syncing resources: " + t.getMessage(), t);
                try {
                    TimeUnit.SECONDS.sleep(5);
                }
                catch (InterruptedException ignored) {
                    break;
                }
            }
        }
    }

    /**
     * Returns "true" if a record was updated
     * (and then committed), "false" otherwise.
     */
    protected boolean pollRecordUpdates() {
        txManager.forceBegin();
        try {
            // The next record is found as the system user; the thread then switches to the
            // request's user for the provider call. The commit runs even when no record was found.
            return userLookup.impersonateSystem(() -> {
                StackExecutionRecord record = getStackExecutionRecordFactory().getNextRecordToUpdate();
                if (record != null) {
                    userLookup.setUser(record.getApplicationProcessRequest().getUser());
                    syncStackResource(record, null);
                }
                // commit now that the resource has been synced and result persisted
                txManager.commit();
                return record != null;
            });
        } finally {
            txManager.forceEnd();
        }
    }

    private StackExecutionRecordFactory getStackExecutionRecordFactory() {
        return recordFactory;
    }
}
