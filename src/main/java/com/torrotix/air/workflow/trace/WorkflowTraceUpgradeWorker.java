/*
 * Converts trace rows in batches, one transaction per batch, resuming from the position stored in
 * the upgrader's status row. Each batch reads the status row and loads up to batchSize records
 * with a greater id in ascending id order. It upgrades each record in place, writes the last id
 * seen back to the status row and commits. upgradeTraces repeats this with a pause until a short
 * batch shows the end was reached, and the count of converted rows grows across calls on the same
 * worker.
 */
package com.torrotix.air.workflow.trace;

import com.torrotix.persistence.hibernate.TxManager;

import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

class WorkflowTraceUpgradeWorker {
    private static final Logger log = Logger.getLogger(WorkflowTraceUpgradeWorker.class);
    
    private final TxManager txManager;    
    private final int batchSize;
    private final int batchSleepTime;
    /**
     * Last id handled in the current batch; it is written back to the status row so the next batch
     * starts after it.
     */
    private UUID currentTraceId;
    private int numberOfTracesConverted = 0;
    
    WorkflowTraceUpgradeWorker(TxManager transactionMgr, int batchSizeToWorkOn, int sleepTime) {
        this.txManager = transactionMgr;
        this.batchSize = batchSizeToWorkOn;
        this.batchSleepTime = sleepTime;
    }
  
    int getNumberOfTracesConverted() {
        return this.numberOfTracesConverted;
    }
    
    void upgradeTraces() throws InterruptedException {
        // run over the traces until true (completed) is returned.
        while (!this.updateTracesInternal()) {
            // Pause in milliseconds between batches; an interrupt here leaves the loop as an
            // InterruptedException.
            Thread.sleep(this.batchSleepTime);
        }
        
    }
    
    private boolean updateTracesInternal() {
        int numUpgradedThisRun = 0;
        boolean completed;
        try {
            // The changes to the loaded records and the status row are not saved by an explicit
            // call; they go out when commit runs. On an exception, commit is skipped and the count
            // below is not added, since the exception leaves first.
            this.txManager.forceBegin();
            WorkflowTraceRecord statusRecord = this.getWorkflowTraceStatusRow();
            this.currentTraceId = statusRecord.getCurrentUpgradeTraceId();
            Criteria crit = this.createCriteriaForRecords(this.currentTraceId);
            List<WorkflowTraceRecord> recList = crit.list();
            for (WorkflowTraceRecord rec : recList) {
                this.currentTraceId = rec.getId();  // get the current id from the last rec processed.
                
                if (!rec.upgradeUnencryptedRow()) {
                    if (log.isTraceEnabled()) {
                        log.trace("Trace already upgraded: " + rec.getId());
                    }
                }
                else {
                    numUpgradedThisRun++;
                    if (log.isTraceEnabled()) {
                        log.trace("Updated trace: " + rec.getId());
                    }
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("Completed batch ending at: " + this.currentTraceId);
            }
            statusRecord.setCurrentUpgradeTraceId(this.currentTraceId);
            if (log.isTraceEnabled()) {
                log.trace("Updating workflow trace status row to ID " + this.currentTraceId);
            }

            // A batch shorter than batchSize means no rows remain. With batchSize 500, a batch of
            // 320 ends the run, while a final batch of exactly 500 needs one more, empty batch to
            // finish.
            completed = recList.size() != this.batchSize;
            if (completed) {
                statusRecord.setUpgradeComplete();
                log.debug("Updating workflow trace status row format to completed.");
            }
            this.txManager.commit();
        }
        finally {
            this.txManager.forceEnd();
        }
        // Added only after a batch has committed and returned without an exception.
        this.numberOfTracesConverted += numUpgradedThisRun;
        return completed;
    }
    
    private WorkflowTraceRecord getWorkflowTraceStatusRow() {
        Session session = this.txManager.getSession();
        Criteria criteria = session.createCriteria(WorkflowTraceRecord.class);
        criteria.add(Restrictions.eq("id", WorkflowTraceRecord.WORKFLOW_TRACE_STATUS_ID));
        return (WorkflowTraceRecord) criteria.uniqueResult();
    }
    
    /**
     * Keyset paging on id: rows after currentId, in ascending order, capped at batchSize, so each
     * batch picks up exactly where the stored id left off.
     */
    private Criteria createCriteriaForRecords(UUID currentId) {
        Session session = this.txManager.getSession();
        Criteria crit = session.createCriteria(WorkflowTraceRecord.class);
        crit.add(Restrictions.gt("id", currentId));
        
        // sort according to id
        crit.addOrder(Order.asc("id"));
        
        // only want the max results for the batch.
        crit.setMaxResults(this.batchSize);
        if (log.isTraceEnabled()) {
            log.trace("Grabbing traces starting after: " + currentId + " with batch size " + this.batchSize);
        }
        return crit;
    }
    
}
