/*
 * Runs the trace upgrade on a dedicated daemon thread, using a lock so that only its holder works
 * at a time. The thread creates the lock and then loops. It waits for the lock, loads or creates
 * the status row and stops, releasing the lock, if that row is marked done. Otherwise it lets a
 * single WorkflowTraceUpgradeWorker convert batches before releasing the lock. start, stop and
 * awaitShutdown control that thread; stop works by interrupt, which ends the waits and pauses
 * inside the loop.
 */
package com.torrotix.air.workflow.trace;

import com.torrotix.air.workflow.WorkflowTraceUpgraderLockingSupport;
import com.torrotix.persistence.hibernate.TxManager;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

public class WorkflowTraceUpgrader implements Runnable {
    private static final Logger log = Logger.getLogger(WorkflowTraceUpgrader.class);
    public static final String PROP_MAX_BATCH_SIZE = "workflow.trace.upgrader.batch.size";
    public static final String PROP_BATCH_SLEEP_TIME = "workflow.trace.upgrader.batch.sleeptime";
    private final int maxBatchSize;
    private final int batchSleepTime;
    private WorkflowTraceUpgraderLockingSupport locker;
    private Thread upgraderThread;
    private TxManager txMan;
    private int numberOfTracesConverted = 0;
    
    /**
     * Defaults to batches of 500 rows and a 5000 millisecond pause between batches.
     */
    public WorkflowTraceUpgrader(WorkflowTraceUpgraderLockingSupport locker, TxManager txMan) {
        this(locker, txMan, 
                500, // for max batch size
                5000); // for sleep time
    }
    
    public WorkflowTraceUpgrader(WorkflowTraceUpgraderLockingSupport locker, TxManager txMan,
            int maxBatchSize, int sleepTime) {
        if (locker == null || txMan == null) {
            throw new NullPointerException();
        }
        this.locker = locker;
        this.txMan = txMan;
        this.maxBatchSize = maxBatchSize;
        this.batchSleepTime = sleepTime;
        // The thread is created here but runs only once start is called; as a daemon it does not
        // keep the JVM alive.
        this.upgraderThread = new Thread(this, "WorkflowTraceUpgradeThread");
        this.upgraderThread.setDaemon(true);
    }

    @Override
    public void run() {
        this.locker.createLock();
        try {
            log.info("Starting workflow trace upgrades");
            // One worker serves every attempt, so its count keeps growing across retries and the
            // field copied below is a running total.
            WorkflowTraceUpgradeWorker upgradeWorker = new WorkflowTraceUpgradeWorker(this.txMan, maxBatchSize, this.batchSleepTime);
            while (true) {
                // Without the lock, waits 60 seconds and tries again; an interrupt during that
                // wait reaches the outer catch and ends run.
                if (!this.locker.tryAcquire()) {
                    Thread.sleep(60000);
                    continue;
                }
                try {
                    WorkflowTraceRecord statusRow = this.getOrCreateWorkflowTraceStatusRecord(txMan);
                    if (checkStatusRowForUpgradeCompleted(statusRow)) {
                        break;
                    }
                    upgradeWorker.upgradeTraces();
                    /// set the number of traces converted here.
                    this.numberOfTracesConverted =  upgradeWorker.getNumberOfTracesConverted();
                    if (log.isDebugEnabled()) {
                        log.debug("Converted " + this.numberOfTracesConverted + " traces");
                    }
                }
                catch (InterruptedException e) {
                    log.trace("Thread was interrupted during trace upgrade.", e);
                    break;
                }
                catch (Exception e) {
                    // Other failures are logged, the lock is released and the loop tries again;
                    // the worker resumes after the last id that its status row committed.
                    log.error("Exception upgrading workflow traces. Run again to complete failed traces.", e);
                }
                finally { 
                    this.locker.unlock();
                }
            }
            log.info("Workflow trace upgrades completed.");
        }
        catch (InterruptedException e) {
            log.warn("Thread stopped while waiting for HA lock.");
            return;
        }
    }

    /**
     * Checks on the status of the upgrade in the WorkflowTraceRecord provided
     * and determines whether the upgrade completed.
     * 
     * @param record
     * @return true to stop.  False to continue.
     */
    private boolean checkStatusRowForUpgradeCompleted(WorkflowTraceRecord record) {
        boolean completed = record.isUpgradeComplete();
        if (completed) {
            log.info("Workflow trace status row indicates workflow traces are already upgraded.");
        }
        else {
            log.trace("Workflow trace status row indicates upgrade not completed.");
        }
        return completed;
    }
    
    /**
     * Looks up the status row in its own transaction and, on first use, persists a new one in the
     * not-done state; the returned object is only read for its done flag.
     */
    private WorkflowTraceRecord getOrCreateWorkflowTraceStatusRecord(TxManager txManager) {
        try {
            txManager.forceBegin();
            Session session = txManager.getSession();
            Criteria criteria = session.createCriteria(WorkflowTraceRecord.class);
            criteria.add(Restrictions.eq("id", WorkflowTraceRecord.WORKFLOW_TRACE_STATUS_ID));
            WorkflowTraceRecord record = (WorkflowTraceRecord) criteria.uniqueResult();
            if (record == null) {
                record = WorkflowTraceRecord.createInitialUpgradeStatusRecord();
                session.persist(record);
            }
            txManager.commit();
            return record;
        }
        finally {
            txManager.forceEnd();
        }
    }

    public void start() {
        this.upgraderThread.start();
    }

    public void stop() {
        this.upgraderThread.interrupt();
    }
    
    /**
     * Waits up to timeout milliseconds for the thread to end; 0 waits without limit, as
     * Thread.join does.
     */
    public void awaitShutdown(long timeout) throws InterruptedException {
        this.upgraderThread.join(timeout);
    }
}
