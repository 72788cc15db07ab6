/*
 * Runs workflow operations on a fixed thread pool, each inside a store transaction that can be
 * retried when it fails. Public methods build a Callable (CreateAction, ContinueAction,
 * ForceCancelAction, or a WorkflowTask wrapped in WorkflowTaskAction) and wrap it in TxWrapper.
 * Force cancels and workflow creation and continuations go straight to the executor; per-workflow
 * tasks go to the Scheduler keyed by workflow id. A continuation dispatches a stored task and,
 * after commit, schedules executeWorkflow, which runs the next dispatched task and deletes it; a
 * task that moves a workflow to CLOSED schedules completeWorkflow. Shutting the executor down
 * stops the store once all queued work has finished.
 */
package com.torrotix.air.workflow;

import com.torrotix.air.workflow.persistence.ActivityGraphStore;
import com.torrotix.air.workflow.persistence.WorkflowRuntimeStore;
import com.torrotix.air.workflow.trace.WorkflowMetadata;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.hibernate.Session;

public class WorkflowRuntime {

    static final Logger log = Logger.getLogger(WorkflowRuntime.class);

    /**
     * Default listener array for startWorkflow(UUID); being empty, the task's loop adds nothing.
     */
    static final WorkflowEventListener[] EMPTY_LISTENERS = new WorkflowEventListener[0];

    /**
     * When this logger has debug enabled, WorkflowTaskAction appends the workflow id to the worker
     * thread's name while a task runs.
     */
    static final Logger logThreadNames =
            Logger.getLogger(WorkflowRuntime.class.getName() + ".threadNames");

    /**
     * Read from the system property named after this class plus ".maxTries", trimmed; the default
     * Integer.MAX_VALUE lets retryable failures be retried with no practical limit. A non-numeric
     * value makes class initialization fail with NumberFormatException.
     */
    static final int maxTries = Integer.parseInt(System.getProperty(
            WorkflowRuntime.class.getName() + ".maxTries",
            String.valueOf(Integer.MAX_VALUE)).trim());

    /**
     * Milliseconds passed to Thread.sleep between transaction attempts, default 250; zero or a
     * negative value skips the sleep entirely.
     */
    static final long retryDelay = Long.parseLong(System.getProperty(
            WorkflowRuntime.class.getName() + ".retryDelay",
            "250").trim());

    /**
     * Updated from pool threads, hence atomic: exceptionCount by onException, retryCount by
     * TxWrapper on each retry through onRetry.
     */
    private final AtomicInteger exceptionCount = new AtomicInteger();
    private final AtomicInteger retryCount = new AtomicInteger();

    private final WorkflowRuntimeStore store;

    private final ActivityGraphStore graphStore;

    /**
     * One pool serves both direct submissions and the Scheduler, so both kinds of work compete for
     * the same threads.
     */
    private final ExecutorService executor;

    private final Scheduler scheduler;


    /**
     * The thread count becomes both core and maximum size of the pool, so it never grows beyond
     * it.
     */
    public WorkflowRuntime(WorkflowRuntimeStore store, ActivityGraphStore graphStore,
            int runtimeThreadCount) {
        Check.nonNull(store);
        Check.nonNull(graphStore);
        Check.positive(runtimeThreadCount);

        this.store = store;
        this.graphStore = graphStore;

        this.executor = new Executor(runtimeThreadCount);
        this.scheduler = new Scheduler(executor);
    }


    public ActivityGraphStore getActivityGraphPersistenceService() {
        return graphStore;
    }

    public WorkflowRuntimeStore getPersistenceService() {
        return store;
    }

    /**
     * Queued work still runs, but new submissions are refused; when the last task finishes,
     * Executor.terminated stops the store.
     */
    public void stop() {
        this.executor.shutdown();
    }

    public void stopAndWaitForShutdown() throws InterruptedException {
        stop();
        // Long.MAX_VALUE nanoseconds is roughly 292 years, so this waits until the pool has fully
        // terminated or the thread is interrupted.
        executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
    }

    /**
     * The graph is persisted on the caller's thread so only its reference string is carried to the
     * pool thread, where CreateAction restores it inside its own transaction. CreateAction is not
     * Retryable, so TxWrapper makes one attempt and any failure surfaces through the returned
     * Future.
     */
    public Future<WorkflowMetadata> createWorkflow(ActivityGraph graph, Properties props,
            Map<String, Serializable> runtimeData) {
        Check.nonNull(graph);

        Activity root = graphStore.getRootActivity(graph);
        if (log.isDebugEnabled()) {
            log.debug("Queueing create workflow for " + root);
        }

        String ref = graphStore.persistActivityGraph(graph);
        ExceptionLogWrapper<WorkflowMetadata> exWrapper = new ExceptionLogWrapper<WorkflowMetadata>(
                new TxWrapper<WorkflowMetadata>(
                        new CreateAction(null, ref, props, runtimeData)),
                "Uncaught exception creating workflow for " + root);

        return executor.submit(exWrapper);
    }
    
    /**
     * Runs synchronously on the caller's thread using the caller's session; no TxWrapper is
     * involved, so there is no begin or commit here and no retry, and exceptions go straight to
     * the caller.
     */
    public WorkflowMetadata createWorkflowWithSession(Session session, ActivityGraph graph, 
    		Properties props, Map<String, Serializable> runtimeData) throws Exception {
    	Check.nonNull(session);
        Check.nonNull(graph);

        Activity root = graphStore.getRootActivity(graph);
        if (log.isDebugEnabled()) {
            log.debug("Queueing create workflow for " + root);
        }

        String ref = graphStore.persistActivityGraphWithSession(session, graph);
        CreateAction action = new CreateAction(session, ref, props, runtimeData);

        return action.call();
    }

    public Future<WorkflowMetadata> createWorkflow(ActivityGraph graph, Properties props) {
        // A fresh empty map stands in for runtime data so CreateAction always receives a non-null
        // map.
        return createWorkflow(graph, props, new HashMap<String, Serializable>());
    }

    public Future<?> continueWorkflow(Continuation cont) {
        return continueWorkflow(cont, null);
    }

    /**
     * The argument may be null and is handed to the dispatched task as its method data.
     */
    public Future<?> continueWorkflow(Continuation cont, Object argument) {
        Check.nonNull(cont);

        if (log.isDebugEnabled()) {
            log.debug("Queueing continuation " + cont);
        }

        ContinueAction continueAction = new ContinueAction(cont, argument);
        TxWrapper<Void> txWrapperAction = new TxWrapper<Void>(continueAction);
        ExceptionLogWrapper<Void> exWrapper = new ExceptionLogWrapper<Void>(txWrapperAction,
                "Uncaught exception on continuation " + cont);

        if (log.isTraceEnabled()) {
            log.trace("Submitting continuation to executor: " + continueAction +
                      " inside " + txWrapperAction + " inside " + exWrapper);
        }

        return executor.submit(exWrapper);
    }

    public Future<?> startWorkflow(UUID id) {
        return startWorkflow(id, EMPTY_LISTENERS);
    }


    public Future<?> startWorkflow(UUID id, final WorkflowEventListener... listeners) {
        Check.nonNull(id);
        // Copied so that changes the caller makes to the array after this call cannot affect the
        // queued task; a null array throws NullPointerException here.
        final WorkflowEventListener[] clonedListeners = listeners.clone();

        if (log.isDebugEnabled()) {
            log.debug("Queueing start workflow " + id);
        }

        return schedule(id, new WorkflowTask() {
            public void run(WorkflowImpl workflow) {
                if (log.isDebugEnabled()) {
                    log.debug("Starting workflow");
                }

                for (WorkflowEventListener listener : clonedListeners) {
                    workflow.addWorkflowEventListener(listener);
                }

                workflow.start();

                // Reported only after start returns, so a failing start records no start event.
                WorkflowPerfTracerLookup.get().didStartWorkflow(workflow.getId());
            }
        });
    }

    public Future<?> addWorkflowEventListener(UUID id,
            final WorkflowEventListener listener) {
        Check.nonNull(id);
        Check.nonNull(listener);

        if (log.isDebugEnabled()) {
            log.debug("Queueing event listener for workflow " + id);
        }

        return schedule(id, new WorkflowTask() {
            public void run(WorkflowImpl workflow) {
                if (log.isDebugEnabled()) {
                    log.debug("Adding listener to workflow");
                }
                workflow.addWorkflowEventListener(listener);
            }
        });
    }

    public Future<?> pauseWorkflow(UUID id) {
        Check.nonNull(id);

        if (log.isDebugEnabled()) {
            log.debug("Queueing pause workflow " + id);
        }

        return schedule(id, new WorkflowTask() {
            public void run(WorkflowImpl workflow) {
                if (log.isDebugEnabled()) {
                    log.debug("Pausing workflow");
                }

                workflow.pause();
            }
        });
    }

    public Future<?> resumeWorkflow(UUID id) {
        Check.nonNull(id);

        if (log.isDebugEnabled()) {
            log.debug("Queueing resume workflow " + id);
        }

        // After resuming, schedules one executeWorkflow per stored dispatched task; each of those
        // loads and runs the next task in the queue, so three stored tasks yield three scheduled
        // executions of one task each.
        return schedule(id, new WorkflowTask() {
            public void run(WorkflowImpl workflow) {
                if (log.isDebugEnabled()) {
                    log.debug("Resuming workflow");
                }

                workflow.resume();

                // try to run previously-blocked dispatches
                UUID id = workflow.getId();
                int count = store.loadDispatchedTaskCount(id);
                for (int i = 0; i < count; i++) {
                    executeWorkflow(id);
                }
            }
        });
    }

    public Future<?> cancelWorkflow(UUID id) {
        Check.nonNull(id);

        if (log.isDebugEnabled()) {
            log.debug("Queueing cancel workflow " + id);
        }

        return schedule(id, new WorkflowTask() {
            public void run(WorkflowImpl workflow) {
                if (log.isDebugEnabled()) {
                    log.debug("Canceling workflow");
                }

                workflow.cancel();
            }
        });
    }

    /**
     * Submitted directly to the executor rather than through the Scheduler; preForceCancelWork may
     * be null and, when present, runs inside the same transaction before any deletion.
     */
    public Future<?> forceCancelWorkflow(UUID id, final Runnable preForceCancelWork) {
        Check.nonNull(id);

        if (log.isDebugEnabled()) {
            log.debug("Queueing force cancel workflow " + id);
        }

        ForceCancelAction forceCancelAction = new ForceCancelAction(id, preForceCancelWork);
        TxWrapper<Void> txWrapperAction = new TxWrapper<Void>(forceCancelAction);
        ExceptionLogWrapper<Void> exWrapper = new ExceptionLogWrapper<Void>(txWrapperAction,
                "Error attempting force cancel");

        if (log.isTraceEnabled()) {
            log.trace(String.format("Submitting force cancellation to executor: forceCancelAction = %s",
                    forceCancelAction));
        }

        return executor.submit(exWrapper);
    }

    /**
     * Work applied to a workflow that WorkflowTaskAction has already loaded from the store.
     */
    interface WorkflowTask {
        void run(WorkflowImpl workflow);
    }

    /**
     * When TxWrapper's action implements this, its final failure is passed here instead of being
     * thrown, so the Future completes without an exception.
     */
    interface CommitExceptionHandler {
        void exception(Throwable cause);
    }

    /**
     * TxWrapper asks isRetryable after a failed attempt to decide whether to run the action again.
     */
    interface Retryable {
        boolean isRetryable(Throwable cause);

        void resetForRetry();
    }

    interface RetryableWorkflowTask extends WorkflowTask, Retryable {
        // no methods
    }

    /**
     * Resumes a workflow from a continuation: loads the dispatched task named by the continuation,
     * gives it the argument and dispatches it. If the task is no longer stored, nothing is changed
     * and no execution is scheduled.
     */
    class ContinueAction implements Callable<Void>, CommitExceptionHandler {

        final Continuation cont;
        final Object argument;

        ContinueAction(Continuation cont, Object argument) {
            this.cont = cont;
            this.argument = argument;
        }

        @Override
        public Void call() throws Exception {
            DispatchedTask task = store.loadDispatchedTask(cont.getTaskId());

            if (log.isTraceEnabled()) {
                log.trace("Calling +" + this + ":\nLoading dispatched task: " + cont.getTaskId() +
                        "\nRestored result: " + task);
            }

            if (task != null) {
                task.setMethodData(argument);
                task.dispatch();
                if (log.isTraceEnabled()) {
                    log.trace(this + " succesfully dispatched task " + task);
                }

                WorkflowPerfTracerLookup.get().willContinueWorkflow(
                        cont.getWorkflowId(), cont.getTaskId());
                // Deferred through the transaction manager's post-commit queue, so executeWorkflow
                // is scheduled only once this transaction has committed the dispatch.
                store.getTransactionManager().queuePostCommitWork(new Runnable() {
                    public void run() {
                        executeWorkflow(cont.getWorkflowId());
                    }
                });
            }

            return null;
        }

        /**
         * @see com.torrotix.air.workflow.WorkflowRuntime.CommitExceptionHandler#exception(java.lang.Throwable)
         */
        @Override
        public void exception(Throwable ex) {
            WorkflowRuntimeStore s = store;
            // Concurrent modification failures are logged only at debug level; any other commit
            // failure is logged as an error.
            if (s != null && s.isCausedByConcurrentModification(ex)) {
                if (log.isDebugEnabled()) {
                    log.debug("Concurrent modification for continuation " + cont, ex);
                }
            }
            else {
                log.error("Commit exception for continuation " + cont, ex);
            }
        }
    }

    /**
     * A null session selects the graph store's own restore and the store's own record write; a
     * non-null session routes both through the caller's session. A new WorkflowImpl is built from
     * the restored graph's root and saved as a new record whose metadata is returned.
     */
    class CreateAction implements Callable<WorkflowMetadata> {

        final Session session;
        final String graphRef;
        final Properties props;
        final Map<String, Serializable> runtimeData;


        public CreateAction(Session session, String graphRef, Properties props,
                Map<String, Serializable> runtimeData) {
            this.session = session;
            this.graphRef = graphRef;
            this.props = props;
            this.runtimeData = runtimeData;
        }

        @Override
        public WorkflowMetadata call() throws Exception {
        	
        	ActivityGraph graph; 
        	if (session == null) {
        		graph = graphStore.restoreActivityGraph(graphRef);
        	}
        	else {
        		graph = graphStore.restoreActivityGraphWithSession(session, graphRef);
        	}
            
            Activity root = graphStore.getRootActivity(graph);

            WorkflowImpl workflow = new WorkflowImpl(root, props, runtimeData, store, WorkflowRuntime.this);
            WorkflowRecord record = new WorkflowRecord(workflow);
            
        	if (session == null) {
        		store.storeWorkflowRecord(record);
        	}
        	else {
        		store.storeWorkflowRecordWithSession(session, record);
        	}
        	
            return record.getMetadata();
        }
    }

    /**
     * Steps run in a fixed order: load the record, run the optional pre-work, delete every
     * dispatched task, delete the record, then mark the loaded record with force cancel data. It
     * is not Retryable, so a failure ends after one attempt and is logged through exception.
     */
    class ForceCancelAction implements Callable<Void>, CommitExceptionHandler {
        UUID workflowId;
        Runnable preForceCancelWork;

        public ForceCancelAction(UUID workflowId, Runnable preForceCancelWork) {
            this.workflowId = workflowId;
            this.preForceCancelWork = preForceCancelWork;
        }

        @Override
        public Void call() throws Exception {
            WorkflowRecord record = store.loadWorkflowRecord(workflowId);

            if (log.isDebugEnabled()) {
                log.debug("Force canceling workflow: workflowId=" + workflowId.toString());
            }

            if (preForceCancelWork != null) {
                preForceCancelWork.run();
            }
            store.deleteAllDispatchedTasks(workflowId);
            if (record != null) {
                store.deleteWorkflowRecord(record);
                record.setForceCancelData();
            }

            return null;
        }

        @Override
        public void exception(Throwable ex) {
            log.error("Commit exception for force cancel: ", ex);
        }

    }

    /**
     * Each attempt begins a transaction, calls the action and commits; any exception from the
     * action or the commit is captured. Another attempt runs only if the attempt failed, the
     * attempt number is below maxTries, and the action is Retryable and accepts the failure. With
     * maxTries 3 and every attempt failing, attempts 1 and 2 retry after retryDelay and attempt 3
     * stops because 3 < 3 is false.
     */
    class TxWrapper<T> implements Callable<T> {

        final Callable<T> action;


        TxWrapper(Callable<T> action) {
            this.action = action;
        }

        @Override
        public T call() throws Exception {
            T result = null;
            // Holds failures from both the action and the commit, so both are handled by the same
            // retry and handler logic.
            Exception commitException = null;

            if (log.isTraceEnabled()) {
                log.trace("Calling TX wrapper: " + this);
            }

            WorkflowRuntimeStore.TransactionManager txman = store.getTransactionManager();
            for (int i = 1;; ++i) {
                // call the action inside a transaction and try to commit
                txman.begin();
                try {
                    result = action.call();
                    if (log.isTraceEnabled()) {
                        log.trace("Committing TX: " + this);
                    }

                    long start = System.currentTimeMillis();
                    txman.commit();
                    if (log.isTraceEnabled()) {
                        log.trace("Committed TX: " + this + " in " +
                                (System.currentTimeMillis() - start) + " ms");
                    }
                }
                catch (Exception ex) {
                    commitException = ex;
                }
                finally {
                    // Runs after every attempt, success or failure, so each begin is paired with
                    // an end before a retry begins again.
                    txman.end();
                }

                // respond to exceptions, if any
                boolean failed = (commitException != null);
                boolean moreRetries = i < maxTries;
                boolean retryable = action instanceof Retryable;
                boolean wantRetry = (failed && moreRetries &&
                        retryable && ((Retryable) action).isRetryable(commitException));
                String actionName = "<null>";
                if (action != null) {
                    actionName = action.getClass().getSimpleName();
                }
                
                if (wantRetry) {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Retrying failed operation: moreRetries=%s maxTries=%d retryable=%s wantRetry=%s attempt=%d action=%s",
                                moreRetries, maxTries, retryable, wantRetry, i, actionName), commitException);
                    }

                    // retry the TX after a delay
                    commitException = null;
                    // The captured failure is cleared so that a successful next attempt is not
                    // treated as failed after the loop.
                    onRetry();
                    if (retryDelay > 0) {
                        // An interrupt during this sleep throws InterruptedException out of call,
                        // skipping the commit exception handler.
                        Thread.sleep(retryDelay);
                    }
                    continue;
                }

                // else don't retry
                if (failed && log.isDebugEnabled()) {
                    log.debug(String.format("Not retrying failed operation: moreRetries=%s maxTries=%d retryable=%s wantRetry=%s attempt=%d action=%s",
                            moreRetries, maxTries, retryable, wantRetry, i, actionName), commitException);
                }
                break;
            }

            if (log.isTraceEnabled()) {
                log.trace("TX committed normally: " + this);
            }

            // let the target op try to resolve the failure
            if (commitException != null) {
                // If the action returned but the commit failed, result still holds that value and
                // is returned after the handler runs.
                if (action instanceof CommitExceptionHandler) {
                    ((CommitExceptionHandler) action).exception(commitException);
                }
                else {
                    throw commitException;
                }
            }

            if (log.isTraceEnabled()) {
                log.trace("Exiting normally: " + this);
            }
            return result;
        }
    }

    /**
     * Runs a WorkflowTask against a workflow loaded from the store; when no record exists for the
     * id, the task is skipped and null is returned. Database lock failures are retried only until
     * the record has been loaded, after which the task alone decides. If the task moves the
     * workflow into CLOSED, completion is scheduled as a separate task.
     */
    class WorkflowTaskAction implements Callable<Void>, Retryable {

        final UUID id;
        final WorkflowTask task;
        WorkflowImpl workflow;
        boolean enableRetry;


        WorkflowTaskAction(UUID id, WorkflowTask task) {
            this.id = id;
            this.task = task;
            this.enableRetry = true;
        }

        @Override
        public Void call() throws Exception {
            String name = null;

            if (logThreadNames.isDebugEnabled()) {
                name = Thread.currentThread().getName();
                // Renamed only when thread-name logging is on; the original name is restored in
                // the finally block.
                Thread.currentThread().setName(name + ": (wfid=" + id + ")");
            }

            try {
                WorkflowRecord record = store.loadWorkflowRecord(id);

                if (record != null) {
                    // From here on, lock failures are no longer retried on this action's own
                    // account.
                    enableRetry = false;

                    workflow = record.getWorkflow();
                    // Gives the loaded workflow this store and runtime before the task uses it.
                    workflow.reinitTransients(store, WorkflowRuntime.this);

                    ExecutionStatus prevStatus = workflow.getExecutionStatus();
                    task.run(workflow);

                    ExecutionStatus currStatus = workflow.getExecutionStatus();
                    // Only a transition into CLOSED during this task schedules completion, so a
                    // workflow that was already CLOSED is not completed twice.
                    if ((prevStatus != currStatus) &&
                            (currStatus == ExecutionStatus.CLOSED)) {
                        completeWorkflow(id);
                    }

                    // Puts the possibly changed workflow back on the record inside the same
                    // transaction.
                    record.setWorkflow(workflow);
                }
            }
            finally {
                // Cleared and the thread name restored even if the task throws, so no workflow
                // reference stays on the action between attempts.
                workflow = null;
                if (name != null) {
                    Thread.currentThread().setName(name);
                }
            }

            return null;
        }

        public boolean isRetryable(Throwable t) {
            // retry database lock failures until the workflow record has been loaded
            if (enableRetry && store.isDatabaseLockFailure(t)) {
                return true;
            }

            // else allow the task to decide whether to retry
            return (task instanceof Retryable) && ((Retryable) task).isRetryable(t);
        }

        @Override
        public void resetForRetry() {
            enableRetry = true;

            if (task instanceof Retryable) {
                ((Retryable) task).resetForRetry();
            }
        }
    }

    /**
     * Fixed-size pool with an unbounded queue, so submissions are queued rather than rejected
     * until shutdown; threads are daemons named after this class, and because core threads may
     * time out, idle threads exit after the keep-alive period.
     */
    class Executor extends ThreadPoolExecutor {

        Executor(int threadCount) {
            super(threadCount, threadCount, 60000, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    new NamedThreadFactory(WorkflowRuntime.class.getSimpleName(),
                            NamedThreadFactory.ThreadMode.DAEMON));
            allowCoreThreadTimeOut(true);
        }

        @Override
        protected void terminated() {
            // Runs once, after shutdown and after every queued task has finished, so the store is
            // never stopped under a running task.
            store.stop();

            super.terminated();
        }
    }


    /**
     * Counts the failure and logs it at error level with the throwable as both message and cause.
     */
    void onException(Throwable e) {
        exceptionCount.incrementAndGet();
        log.error(e, e);
    }

    void onRetry() {
        retryCount.incrementAndGet();
    }

    int getExceptionCount() {
        return exceptionCount.get();
    }

    int getRetryCount() {
        return retryCount.get();
    }


    /**
     * Runs at most one dispatched task: the first in the workflow's stored queue. A paused
     * workflow leaves the task stored so a later resume can run it; a null task means the queue is
     * empty and nothing happens. Lock failures are retried only while the task is still being
     * loaded.
     */
    Future<?> executeWorkflow(UUID id) {
        return schedule(id, new RetryableWorkflowTask() {
        	boolean enableRetry = true;
            public void run(WorkflowImpl workflow) {
                UUID workflowId = workflow.getId();

                // restore the first task on the queue
                DispatchedTask task = store.loadNextDispatchedTask(workflowId);

                // once the task is loaded, lock failures are no longer retried by this task
                enableRetry = false;

                if (workflow.isPaused()) {
                    log.debug("The workflow is paused");
                } else if (task != null) {
                    UUID taskId = task.getId();
                    WorkflowPerfTracerLookup.get().didContinueWorkflow(workflowId, taskId);
                    // Deleted only after execute returns, so if execute throws, the transaction
                    // fails and the task stays stored.
                    task.execute(workflow);
                    // remove the dispatched task once it has executed
                    store.deleteDispatchedTask(taskId);
                }
            }

            public boolean isRetryable(Throwable t) {
                return enableRetry && store.isDatabaseLockFailure(t);
            }

            public void resetForRetry() {
                // noop
            }
        });
    }

    /**
     * The finally block deletes dispatched tasks and the workflow record even if completed throws;
     * didCompleteWorkflow is reported only when completed returned normally, and an exception
     * still propagates to TxWrapper.
     */
    Future<?> completeWorkflow(UUID id) {
        return schedule(id, new WorkflowTask() {
            public void run(WorkflowImpl workflow) {
                UUID workflowId = workflow.getId();
                WorkflowPerfTracer tracer = WorkflowPerfTracerLookup.get();

                tracer.willCompleteWorkflow(workflowId);
                try {
                    workflow.completed();
                }
                finally {
                    tracer.willDeleteWorkflow(workflowId);
                    store.deleteAllDispatchedTasks(workflowId);
                    store.deleteWorkflowRecordAndWriteTrace(workflowId);
                    tracer.didDeleteWorkflow(workflowId);
                }

                tracer.didCompleteWorkflow(workflowId);
            }
        });
    }

    /**
     * Each call builds a new WorkflowTaskAction, so its lock-retry flag starts enabled; the
     * TxWrapper is handed to the Scheduler together with the workflow id.
     */
    Future<?> schedule(UUID id, WorkflowTask task) {
        WorkflowTaskAction action = new WorkflowTaskAction(id, task);
        return scheduler.schedule(id, new TxWrapper<Void>(action));
    }

}
