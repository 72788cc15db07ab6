/*
 * Deletes old workflow traces in batches while holding an HA lock. cleanup takes the lock or
 * returns at once, then loops while the helper reports the cleanup active. Each pass loads a batch
 * of traces in one transaction, hands the batch to the helper outside any transaction to handle
 * logs and collect generic process request ids, and deletes those requests and the traces in a
 * second transaction. run wraps cleanup so any throwable is logged instead of escaping the thread.
 */
package com.torrotix.ds.cleanup;

import com.torrotix.air.halock.HALockManager;
import com.torrotix.air.workflow.trace.WorkflowTrace;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.ds.repl.halock.UDHALockManagerLookup;
import com.torrotix.persistence.hibernate.TxManagerReference;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

public class WorkflowTraceCleanup implements Runnable {
    static final Logger log = Logger.getLogger(WorkflowTraceCleanup.class);

    private final Date endDate;
    private final HALockManager lockManager;
    private final TxManagerReference txman;
    private final WorkflowTraceCleanupHelper helper;

    /**
     * Running total across every batch and every cleanup call on this instance; failed batches are
     * not counted.
     */
    private int tracesDeleted;

    public WorkflowTraceCleanup(Date endDate) {
        this(endDate, UDHALockManagerLookup.get(), UDTxManagerReference.INSTANCE,
                new WorkflowTraceCleanupHelper(endDate.getTime()));
    }

    /**
     * Each getClass call throws NullPointerException on a null argument, after that field is
     * assigned.
     */
    WorkflowTraceCleanup(Date endDate, HALockManager lockManager, TxManagerReference txman,
            WorkflowTraceCleanupHelper helper) {
        this.endDate = endDate;
        endDate.getClass();
        this.lockManager = lockManager;
        lockManager.getClass();
        this.txman = txman;
        txman.getClass();
        this.helper = helper;
        helper.getClass();
    }

    @Override
    public void run() {
        if (log.isDebugEnabled()) {
            log.debug("Workflow trace cleanup thread starting");
        }
        try {
            // if the job throws an unexpected exception, treat it as
            // an error and move on.
            cleanup();
        }
        catch (Throwable t) {
            log.fatal("Workflow trace cleanup thread terminated prematurely", t);
        }
        finally {
            if (log.isDebugEnabled()) {
                log.debug("Workflow trace cleanup thread terminating");
            }
        }
    }

    /**
     * Delegates to the helper, whose isCleanupActive result is what ends the batch loop.
     */
    public void signalCleanupComplete() {
        helper.signalCleanupComplete();
    }

    void cleanup() {
        log.debug("Acquiring workflow trace cleanup lock");
        // When the lock is not obtained, this call does nothing and the finally below that unlocks
        // is never entered.
        if (!lockManager.tryLock(ServerConstants.WORKFLOW_TRACE_CLEANUP_LOCK)) {
            log.info("Can't start workflow trace cleanup thread because lock could not be acquired.");
            return;
        }

        try {
            log.info("Started workflow trace cleanup. Cleanup will end no later than " + endDate);

            while (helper.isCleanupActive()) {
                Map<UUID, WorkflowTrace> traceMap;

                txman.forceBegin();
                try {
                    traceMap = helper.loadTraceMap();
                    txman.commit();
                }
                finally {
                    txman.forceEnd();
                }

                // An empty batch skips the delete transaction, and the loop checks isCleanupActive
                // again.
                if (!traceMap.isEmpty()) {
                    List<UUID> genericRequestIds = helper.deleteLogsAndCollectGenericProcessIds(traceMap);

                    txman.forceBegin();
                    try {
                        helper.deleteGenericProcessRequests(genericRequestIds);
                        helper.deleteWorkflowTraces(traceMap.keySet());
                        // The commit goes through the helper with the transaction reference;
                        // tracesDeleted grows only if nothing above threw.
                        helper.commitDeletions(txman);

                        tracesDeleted += traceMap.size();
                    }
                    catch (Exception ex) {
                        // log and move on
                        log.error("Error deleting workflow trace records: " + traceMap.keySet(), ex);
                    }
                    finally {
                        // forceEnd runs whether the batch committed or failed, so no iteration
                        // leaves a transaction open.
                        txman.forceEnd();
                    }
                }
            }

            log.info("Workflow trace cleanup complete. Deleted " + tracesDeleted + " workflow traces.");
        }
        finally {
            log.debug("Releasing workflow trace cleanup lock");
            // Reached only after tryLock succeeded, so the lock is released even when a batch load
            // throws.
            lockManager.unlock(ServerConstants.WORKFLOW_TRACE_CLEANUP_LOCK);
        }
    }
}
