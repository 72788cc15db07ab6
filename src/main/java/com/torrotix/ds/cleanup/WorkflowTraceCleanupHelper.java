/*
 * Supplies the steps of one workflow trace cleanup pass and decides whether another pass should
 * run. The steps are: load a batch of traces due for deletion, delete their logs while gathering
 * generic process request ids, delete those requests and the trace records, then commit through
 * the transaction reference the caller passes in. A driving loop calls isCleanupActive before each
 * pass. That call stops the loop once the end time is reached or the thread is interrupted, and
 * sleeps first when the previous load found nothing. loadTraceMap sets tracesFound,
 * isCleanupActive reads and clears it, and signalCleanupComplete may set cleanupComplete from
 * another thread, after which exactly one more pass is allowed.
 */
package com.torrotix.ds.cleanup;

import com.torrotix.air.workflow.persistence.TraceLoadResult;
import com.torrotix.air.workflow.trace.WorkflowTrace;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.workflow.WorkflowFactory;
import com.torrotix.ds.subsys.process.request.ProcessRequestFactory;
import com.torrotix.persistence.hibernate.TxManagerReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Responsible for data handling involved in workflow trace cleanup.
 */
class WorkflowTraceCleanupHelper {
    private final static Logger log = Logger.getLogger(WorkflowTraceCleanupHelper.class); 

    /**
     * Number of traces to load from the database in a single batch.
     */
    final private static int TRACE_BATCH_SIZE = 100;

    /**
     * System property name whose value, in milliseconds, replaces the idle sleep between empty
     * passes.
     */
    private static final String CLEANUP_SLEEP_DURATION_PROP =
            "com.torrotix.workflow.cleanup.sleep.duration";

    /**
     * Long.getLong falls back to 15000 ms when the property is unset or not a valid long. It is
     * read once at class initialization, so changing the property later has no effect.
     */
    private static final long CLEANUP_SLEEP_DURATION =
            Long.getLong(CLEANUP_SLEEP_DURATION_PROP, 1000L * 15);  // 15 seconds

    /**
     * Epoch time (ms), after which to stop the cleanup.
     */
    private final long endDate;

    /**
     * Source of the traces to delete and target of the log, trace-record and missing/unloadable
     * updates.
     */
    final private WorkflowFactory workflowFactory;
    /**
     * Used only to delete the generic process requests gathered from the deleted logs.
     */
    final private ProcessRequestFactory processRequestFactory;
    /**
     * Injected so the idle wait can be replaced; the default delegates to Thread.sleep.
     */
    final private Sleeper sleeper;
    /**
     * Upper limit on rows per getWorkflowTracesToDelete call; the constructor guarantees it is at
     * least 1.
     */
    final private int traceBatchSize;

    /**
     * Set to true when the cleanup process says there are no more records to be handled.
     */
    private volatile boolean cleanupComplete;

    /**
     * Indicates whether a loop has run since {@link #cleanupComplete} was first set to true.
     */
    private boolean postCleanupCompleteSignalLoopComplete;

    /**
     * Indicates that some workflow traces were found in the most recent trace loading effort.
     */
    private boolean tracesFound;

    /**
     * Interruption found during {@link Sleeper#sleep(long)}.
     */
    private InterruptedException interruption;


    /**
     * Default constructor
     *
     * Uses factories from the {@link FactoryLookup}.
     *
     * @param endDate
     *      See {@link #endDate}.
     */
    public WorkflowTraceCleanupHelper(long endDate) {
        this(endDate,
                FactoryLookup.getWorkflowFactory(), FactoryLookup.getProcessRequestFactory(),
                new Sleeper(), TRACE_BATCH_SIZE);
    }

    /**
     * Allows passing a custom factory (for unit testing).
     *
     * @param endDate
     *      See {@link #endDate}.
     *
     * @param workflowFactory
     *      See {@link #workflowFactory}.
     *
     * @param processRequestFactory
     *      See {@link #processRequestFactory}.
     *
     * @param sleeper
     *      See {@link #sleeper}.
     *
     * @param traceBatchSize
     *      See {@link #traceBatchSize}.
     */
    WorkflowTraceCleanupHelper(long endDate,
            WorkflowFactory workflowFactory, ProcessRequestFactory processRequestFactory,
            Sleeper sleeper, int traceBatchSize) {
        this.endDate = endDate;

        // Each dependency is assigned and then dereferenced, so a null argument makes the
        // constructor throw immediately instead of failing on first use.
        this.workflowFactory = workflowFactory;
        workflowFactory.getClass();  // NullPointerException

        this.processRequestFactory = processRequestFactory;
        processRequestFactory.getClass();  // NullPointerException

        this.sleeper = sleeper;
        sleeper.getClass();  // NullPointerException

        this.traceBatchSize = traceBatchSize;
        // Zero or a negative size is rejected; the exception means no half-built helper is ever
        // returned.
        if (traceBatchSize <= 0) {
            throw new IllegalArgumentException("invalid trace batch size: " + traceBatchSize);
        }
    }

    /**
     * Gets a map of workflow traces to delete.
     *
     * @return
     *      Map of all loaded traces, keyed by their database id.
     */
    public Map<UUID, WorkflowTrace> loadTraceMap() {
        // Because the loop below stops as soon as any trace is found, this map only ever holds the
        // found traces of the last batch loaded.
        Map<UUID, WorkflowTrace> traceMap = new HashMap<UUID, WorkflowTrace>();

        if (log.isDebugEnabled()) {
            log.debug("Will load workflow traces");
        }

        // These counters feed only the debug summary line.
        int loads = 0;
        int rows = 0;
        int found = 0;
        int errors = 0;
        int missing = 0;

        long t0 = System.nanoTime();

        List<TraceLoadResult> loadResult;
        do {
            // Each call returns up to traceBatchSize results. A result that is none of found, not
            // found or unloadable still counts in rows but is otherwise ignored.
            loadResult = workflowFactory.getWorkflowTracesToDelete(traceBatchSize);
            loads++;
            rows += loadResult.size();

            for (TraceLoadResult r : loadResult) {
                UUID id = r.getId();

                // Example with a batch size of 100: a first batch of 100 missing ids causes 100
                // updateForMissingWorkflowTrace calls and leaves the map empty, so another batch
                // is loaded. If that batch returns 3 found traces, the loop ends with a map of 3.
                // An empty batch also ends the loop.
                if (r.isFound()) {
                    found++;
                    traceMap.put(id, r.getTrace());
                }
                else if (r.isNotFound()) {
                    missing++;
                    workflowFactory.updateForMissingWorkflowTrace(id);

                    if (log.isTraceEnabled()) {
                        log.trace("Workflow trace not found: id=" + id);
                    }
                }
                else if (r.isUnloadable()) {
                    errors++;
                    workflowFactory.updateForUnloadableWorkflowTrace(id);

                    if (log.isTraceEnabled()) {
                        log.trace("Workflow trace not loadable: id=" + id, r.getCause());
                    }
                }
            }
            // Keep loading while rows come back but none of them yielded a trace.
        } while (traceMap.isEmpty() && !loadResult.isEmpty());

        long t1 = System.nanoTime();

        if (log.isDebugEnabled()) {
            log.debug(String.format("Did load workflow traces:"
                        + " traces=%d loads=%d rows=%d found=%d missing=%s errors=%d t=%.9f",
                    traceMap.size(),
                    loads, rows, found, missing, errors,
                    (t1 - t0) / 1e9));
        }

        // Records whether this load produced work, so the next isCleanupActive call knows whether
        // to sleep before deciding.
        tracesFound = !traceMap.isEmpty();
        return traceMap;
    }

    /**
     * Deletes logs for a map of workflow traces.
     *
     * Also collects generic process requests associated with the workflow traces, to be handled
     * in a batch later.
     *
     * @param traceMap
     *      See {@link #loadTraceMap()}.
     */
    public List<UUID> deleteLogsAndCollectGenericProcessIds(Map<UUID, WorkflowTrace> traceMap) {
        // Ids from every trace are appended in map iteration order; an id returned for two traces
        // appears twice.
        List<UUID> genericRequestIds = new ArrayList<UUID>();

        if (log.isDebugEnabled()) {
            log.debug(String.format("Will delete logs: traces=%d", traceMap.size()));
        }

        long t0 = System.nanoTime();

        // HashMap values have no defined order, so logs are deleted in no particular trace order.
        for (WorkflowTrace trace : traceMap.values()) {
            genericRequestIds.addAll(workflowFactory.deleteLogsAndGetGenericProcessesForTrace(
                    trace));
        }

        long t1 = System.nanoTime();

        if (log.isDebugEnabled()) {
            log.debug(String.format("Did delete logs: traces=%d t=%.9f",
                    traceMap.size(), (t1 - t0) / 1e9));
        }

        return genericRequestIds;
    }

    /**
     * Deletes all generic process requests for a list of generic process request ids.
     *
     * @param genericRequestIds
     *      See {@link #deleteLogsAndCollectGenericProcessIds(Map)}.
     */
    public void deleteGenericProcessRequests(List<UUID> genericRequestIds) {

        if (log.isDebugEnabled()) {
            log.debug("Will delete generic requests: requests=" + genericRequestIds.size());
        }

        long t0 = System.nanoTime();
        // The whole list goes in a single call; an empty list still reaches the factory.
        processRequestFactory.deleteProcessRequests(genericRequestIds);
        long t1 = System.nanoTime();

        if (log.isDebugEnabled()) {
            log.debug(String.format("Did delete generic requests: requests=%d t=%.9f",
                    genericRequestIds.size(), (t1 - t0) / 1e9));
        }
    }

    /**
     * Deletes a list of workflow traces.
     *
     * @param traceIds
     *      See {@link #loadTraceMap()}.
     */
    public void deleteWorkflowTraces(Collection<UUID> traceIds) {
        if (log.isDebugEnabled()) {
            log.debug("Will delete workflow traces: traces=" + traceIds.size());
        }

        long t0 = System.nanoTime();
        // A fresh ArrayList copy is handed over, so a live view such as the trace map's key set
        // can be passed by the caller.
        workflowFactory.deleteWorkflowTraceRecords(new ArrayList<UUID>(traceIds));
        long t1 = System.nanoTime();

        if (log.isDebugEnabled()) {
            log.debug(String.format("Did delete workflow traces: traces=%d t=%.9f",
                    traceIds.size(), (t1 - t0) / 1e9));
        }
    }

    /**
     * Commits deletion transactions.
     *
     * @param txman
     *      The transaction manager to commit.
     */
    public void commitDeletions(final TxManagerReference txman) {
        if (log.isDebugEnabled()) {
            log.debug("Will commit");
        }

        long t0 = System.nanoTime();
        // Timing is measured only for the debug log; an exception from commit propagates
        // unchanged.
        txman.commit();
        long t1 = System.nanoTime();

        if (log.isDebugEnabled()) {
            log.debug(String.format("Did commit: t=%.9f", (t1 - t0) / 1e9));
        }
    }

    /**
     * Gives this cleanup helper a signal that cleanup has completed.
     *
     * This may come from a separate thread.
     */
    public void signalCleanupComplete() {
        // The volatile write lets the looping thread see the signal without other synchronization.
        // Nothing ever resets it to false.
        cleanupComplete = true;
        if (log.isDebugEnabled()) {
            log.debug("Received cleanup completed signal");
        }
    }

    /**
     * Allows an iterating thread to determine whether there might be more work to be done.
     *
     * If no traces were found in the last load and cleanup is still productive, this method
     * sleeps for a while before deciding, to wait for more work to come.
     *
     * @return
     *      <code>true</code> if the cleanup loop should continue, else <code>false</code>.
     */
    public boolean isCleanupActive() {
        // The end time and interrupt are checked before the sleep and again after it, because a
        // wait of up to CLEANUP_SLEEP_DURATION can cross the end time or be interrupted.
        if (isPastCleanupEndDate() || isCleanupInterrupted()) {
            return false;
        }

        // Trace: before the first load, tracesFound is false and the cleanup is productive, so the
        // first call sleeps. After the signal, a call following a successful load skips the wait,
        // returns true and marks the post-signal loop done. The next call with tracesFound false
        // is no longer productive, so it returns false without sleeping.
        if (isWaitForWorkNeeded()) {
            waitForMoreWork();

            if (isPastCleanupEndDate() || isCleanupInterrupted()) {
                return false;
            }
        }

        // Return TRUE if cleanup is productive. Otherwise, it will return FALSE.
        boolean productive = isCleanupProductive();

        // Resets the tracesFound flag and indicates signal processing is completed.
        recalculateCleanupProductiveState();

        // The productive value was computed before the reset, so the reset affects only the next
        // call.
        return productive;
    }

    /**
     * Sleeps to avoid busy waiting.
     */
    private void waitForMoreWork() {
        try {
            if (log.isDebugEnabled()) {
                log.debug("Waiting for more records");
            }
            // Thread.sleep throws InterruptedException both when interrupted during the wait and
            // when the interrupt flag is already set on entry.
            sleeper.sleep(CLEANUP_SLEEP_DURATION);
        }
        catch (InterruptedException e) {
            // If the thread has been interrupted we need to preserve that fact
            // so the isCleanupInterrupted() can know about it. This will ensure no more
            // workflow trace cleanup happens on this thread.

            // Preserve flag
            interruption = e;
            // Restore interruption flag
            Thread.currentThread().interrupt();
        }
    }

    /**
     * This method will indicate if the thread was interrupted.  It will also log
     * if this occurred.
     *
     * @return
     *      <code>true</code> if an {@link InterruptedException} was detected,
     *      otherwise <code>false</code>
     */
    private boolean isCleanupInterrupted() {
        // Thread.interrupted clears the flag as it reads it, so only the first check after an
        // interrupt sees true; the caller returns false on that first true.
        boolean interrupted = Thread.interrupted();
        if (interrupted) {
            // The stored exception is attached only when debug logging is on and the interrupt
            // arrived during the sleep; otherwise a plain line is logged. The field is never
            // cleared.
            if (log.isDebugEnabled() && (interruption != null)) {
                log.info("Workflow trace cleanup thread interrupted", interruption);
            }
            else {
                log.info("Workflow trace cleanup thread interrupted");
            }
        }
        return interrupted;
    }

    /**
     * @return
     *      true if past our task's end date, false if not
     */
    private boolean isPastCleanupEndDate() {
        // The comparison is inclusive: with endDate 5000 and a current time of 5000, the cleanup
        // stops.
        return System.currentTimeMillis() >= endDate;
    }

    /**
     * The cleanup can continue it's haphazard loop if either:
     * (a) It hasn't been told it's complete
     * (b) It hasn't loaded a loop after completing
     * (c) It's found traces in the last trace load operation
     *
     * c covers the case where cleanup might have been recently completed, so we want to take it
     * with us one more loop just in case it can still process something.
     *
     * @return
     *      <code>false</code> if cleanup is complete, the post-completion loop has run and no
     *      traces were found in the last load, else <code>true</code>.
     */
    private boolean isCleanupProductive() {
        // Once the signal has arrived and the post-signal loop has run, the result reduces to
        // tracesFound alone.
        return !cleanupComplete || !postCleanupCompleteSignalLoopComplete || tracesFound;
    }

    /**
     * Resets the traces-found flag and marks the post-completion loop as done once cleanup
     * has been signaled complete.
     */
    private void recalculateCleanupProductiveState() {
        tracesFound = false;

        // The flag flips at most once, on the first call after the signal, which grants the single
        // extra pass.
        if (cleanupComplete && !postCleanupCompleteSignalLoopComplete) {
            postCleanupCompleteSignalLoopComplete = true;
        }
    }

    /**
     * Should we wait for more work?
     *
     * @return
     *      <code>true</code> if no traces were found in the last load and cleanup is still
     *      productive, else false.
     *
     */
    private boolean isWaitForWorkNeeded() {
        // When this is false because the cleanup is unproductive, isCleanupActive ends the loop
        // without sleeping. It is also false when work was just found, so a busy loop never waits.
        return !tracesFound && isCleanupProductive();
    }

    /**
     * Waits until some cleanup task is ready.
     */
    static class Sleeper {
        /**
         * Sleeps for the given time.
         *
         * @param duration
         *      time to sleep in ms
         *
         * @throws InterruptedException
         *      if the sleep is interrupted.
         */
        void sleep(long duration) throws InterruptedException {
            // Sleeps on the calling thread; the duration is in milliseconds.
            Thread.sleep(duration);
        }
    }
}
