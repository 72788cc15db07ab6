/*
 * Deletes old process history in one bounded pass. run() checks the two enable flags and takes a
 * cluster lock so only one pass runs at a time. It then starts a background workflow trace
 * cleanup, gathers and deletes deployment, component deployment and generic process request ids,
 * and finally purges ghosted objects. Every delete loop stops at endDate, a deadline fixed once in
 * the constructor from the configured duration in hours. Each id list is read in one short
 * transaction, and every single delete gets its own transaction, so a failing id is logged and
 * skipped without undoing the rest.
 */
package com.torrotix.ds.cleanup;

import com.torrotix.air.halock.HALockManager;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.cleanup.ghosted.GhostedEnvironmentCleaner;
import com.torrotix.ds.cleanup.ghosted.GhostedObjectCleaner;
import com.torrotix.ds.cleanup.ghosted.GhostedObjectCleanup;
import com.torrotix.ds.cleanup.ghosted.GhostedResourceCleaner;
import com.torrotix.ds.cleanup.ghosted.OrphanedApprovalCleaner;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.repl.halock.UDHALockManagerLookup;
import com.torrotix.ds.subsys.process.request.DeploymentRequestFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.log4j.Logger;

/**
 * Runs periodically to delete old deployment records.
 */
public class HistoryCleanup implements Runnable {
    private static final Logger log = Logger.getLogger(HistoryCleanup.class);
    
    /**
     * JVM system property read with Boolean.getBoolean; only the value true (case ignored) turns
     * off the sweep of requests from deleted environments, in both the deployment and the
     * component queries.
     */
    private static final String disableDeletedEnvironmentCleanupProperty = "com.torrotix.ds.cleanup.HistoryCleanup.disableDeletedEnvironmentCleanup";
    
    private final TxManager txman;
    
    private final HALockManager lockManager;
    
    private final SystemConfiguration config;
    
    /**
     * Deadline shared by all delete loops, the ghosted object purge and the workflow trace
     * cleanup; it is fixed when the object is built, so an instance kept and run later has less
     * time left, or none.
     */
    private final Date endDate;
    
    private final DeploymentRequestFactory deploymentRequestFactory;
    
    private final HistoryCleanupRecordFactory historyCleanupFactory;

    
    /**
     * Builds the instance from the process-wide lookups; the protected constructor takes the same
     * collaborators directly.
     */
    public HistoryCleanup() {
        this(SystemConfiguration.getInstance(),
            UDHALockManagerLookup.get(),
            UDTxManagerLookup.get(),
            FactoryLookup.getDeploymentRequestFactory(),
            FactoryLookup.getHistoryCleanupRecordFactory());
    }
    
    /**
     * All five collaborators are required, and a null one throws NullPointerException here.
     * hoursToRun is added to the construction time, so a duration of 4 built at 01:00 gives an
     * endDate of 05:00. Zero or a negative value puts the deadline at or before construction, so
     * the delete loops stop without deleting once the clock has passed it.
     */
    protected HistoryCleanup(SystemConfiguration config,
                           HALockManager lockManager,
                           TxManager txman,
                           DeploymentRequestFactory deploymentRequestFactory,
                           HistoryCleanupRecordFactory historyCleanupFactory) {
        
        this.lockManager = Objects.requireNonNull(lockManager);
        this.config = Objects.requireNonNull(config);
        this.txman = Objects.requireNonNull(txman);
        this.deploymentRequestFactory = Objects.requireNonNull(deploymentRequestFactory);
        this.historyCleanupFactory = Objects.requireNonNull(historyCleanupFactory);

        int hoursToRun = config.getHistoryCleanupDuration();
        endDate = DateUtils.addHours(new Date(), hoursToRun);
    }
    
    @Override
    public void run() {
        boolean deployHistoryEnabled = config.isHistoryCleanupEnabled();
        boolean genericHistoryEnabled = config.isGenericHistoryCleanupEnabled();

        // Both flags are read once up front; the ghosted object purge and the workflow trace
        // cleanup below run only when at least one of them is on.
        if (!deployHistoryEnabled && !genericHistoryEnabled) {
            log.info("Cleanup is disabled and will not run.");
            return;
        }
        
        // One shared instant feeds every keep date computed in this pass, so all retention cutoffs
        // come from the same moment.
        Date now = new Date();
        
        if (log.isTraceEnabled()) {
            log.trace("Started history cleanup. Cleanup will end at " + endDate);
        }

        // tryLock does not wait: when another holder has the lock, this pass is skipped entirely.
        // Once the lock is taken, the finally below releases it on every exit, including an
        // exception out of any step.
        if (lockManager.tryLock(ServerConstants.HISTORY_CLEANUP_LOCK)) {
            try {
                // Started first so it runs on its own thread alongside all the deletes below, with
                // the same endDate.
                WorkflowTraceCleanup workflowTraceCleanup = startWorkflowTraceCleanup();

                if(deployHistoryEnabled) {
                    // Both lists are gathered before either delete starts, so the component list
                    // reflects the data as it was before any deployment request was removed.
                    List<UUID> compRequestIdsToDelete = getCompRequestIdsToDelete(now);
                    List<UUID> deploymentRequestIdsToDelete = getDeploymentRequestIdsToDelete(now);

                    // Delete deployment histories if there are any to delete
                    if (!deploymentRequestIdsToDelete.isEmpty()) {
                        deleteDeploymentRequests(deploymentRequestIdsToDelete);
                    }
                    else {
                        log.info("Deployment history cleanup finished. No eligible records found for deletion.");
                    }
                    
                    // Delete component deployment histories if there are any to delete
                    if (!compRequestIdsToDelete.isEmpty()) {
                        deleteCompRequests(compRequestIdsToDelete);
                    }
                    else {
                        log.info("Component deployment history cleanup finished. No eligible records found for deletion.");
                    }
                }
                else {
                    log.info("Deployment history cleanup is disabled, skipping.");
                }

                if(genericHistoryEnabled) {
                    List<UUID> genericRequestIdsToDelete = getGenericRequestIdsToDelete(now);

                    // Delete generic process histories if there are any to delete
                    if (!genericRequestIdsToDelete.isEmpty()) {
                        deleteGenericRequests(genericRequestIdsToDelete);
                    }
                    else {
                        log.info("Generic process history cleanup finished. No eligible records found for deletion.");
                    }
                }
                else {
                    log.info("Generic process history cleanup is disabled, skipping.");
                }

                List<GhostedObjectCleaner> ghostedObjectCleaners = getGhostedObjectCleaners();
                // Runs after the history deletes with the same endDate, so it only gets whatever
                // time they leave.
                new GhostedObjectCleanup().purgeGhostedObjects(endDate, ghostedObjectCleaners);
                
                // Tells the background trace cleanup that the main pass has finished its work.
                workflowTraceCleanup.signalCleanupComplete();
            }
            finally {
                lockManager.unlock(ServerConstants.HISTORY_CLEANUP_LOCK);
            }
        }
        else {
            log.info("Can't start history cleanup; already running.");
        }
        
        log.info("History cleanup complete.");
    }

    /**
     * Starts a new thread on each call and returns the Runnable rather than the thread, so the
     * caller can signal it but never joins it.
     */
    protected WorkflowTraceCleanup startWorkflowTraceCleanup() {
        WorkflowTraceCleanup workflowTraceCleanup = new WorkflowTraceCleanup(endDate);
        Thread workflowTraceCleanupThread = new Thread(workflowTraceCleanup);
        workflowTraceCleanupThread.setName("WorkflowTraceCleanup");
        
        workflowTraceCleanupThread.start();
        
        return workflowTraceCleanup;
    }
    
    /**
     * Builds a fresh list on each call, in the order environments, resources, then orphaned
     * approvals.
     */
    protected List<GhostedObjectCleaner> getGhostedObjectCleaners() {
        List<GhostedObjectCleaner> ghostedObjectCleaners = new ArrayList<>();
        ghostedObjectCleaners.add(new GhostedEnvironmentCleaner());
        ghostedObjectCleaners.add(new GhostedResourceCleaner());
        ghostedObjectCleaners.add(new OrphanedApprovalCleaner());
        return ghostedObjectCleaners;
    }
    
    /**
     * Deletes deployment requests one by one in list order until the list runs out or endDate
     * passes, tracking progress in a HistoryCleanupRecord created first with the total count. The
     * time check comes before each id, so a delete already started always runs to its end. With
     * 1000 ids and the deadline hit after 400 successful deletes, the record ends at 400 and the
     * time limit message is logged.
     */
    private void deleteDeploymentRequests(List<UUID> deploymentRequestIdsToDelete) {
        HistoryCleanupRecord historyCleanupRecord = null;

        int recordsToDelete = deploymentRequestIdsToDelete.size();

        if (recordsToDelete > 0) {
            // createHistoryCleanupRecord throws a RuntimeException on failure, which ends the
            // whole pass before any delete; run()'s finally still releases the lock.
            historyCleanupRecord = createHistoryCleanupRecord(recordsToDelete);
            
            int i = 0;
            
            while ((i < recordsToDelete) && !new Date().after(endDate)) {
                UUID requestId = deploymentRequestIdsToDelete.get(i);
                if (log.isDebugEnabled()) {
                    log.debug("Deleting deployment id: " + requestId);
                }
                // forceBegin/forceEnd bracket each delete in its own transaction, so a committed
                // delete stays even if a later one fails.
                txman.forceBegin();
                try {
                    // i is advanced before the delete, so it counts ids attempted, failed ones
                    // included; that value is what gets written to the record and shown in the
                    // time limit message.
                    i++;
                    
                    deploymentRequestFactory.deleteDeploymentRequest(requestId);
                    // The record is reread by id and rewritten in the same transaction as the
                    // delete, so the stored count moves only when that delete commits.
                    historyCleanupRecord = historyCleanupFactory.updateDeploymentsDeleted(historyCleanupRecord.getId(), i);
                    
                    txman.commit();
                    
                    if (log.isTraceEnabled()) {
                        log.trace("Successfully deleted deployment with id: " + requestId);
                    }
                }
                catch (Exception e) {
                    // A failure is logged and the loop goes on with the next id; forceEnd in the
                    // finally closes the failed transaction.
                    log.error("Error deleting deployment id: " + requestId, e);
                }
                finally {
                    txman.forceEnd();
                }
            }
            // Every pass through the loop advances i, so a value below the total means the loop
            // stopped on the deadline.
            if (i != recordsToDelete) {
                log.info("Time limit reached; stopping process history cleanup after " + 
                        "deleting " + i + " deployment histories out of total " +
                        recordsToDelete + " deployment histories.");
            }
            // Stamps the finish time even when the deadline cut the run short; a failure there is
            // only logged.
            setHistoryCleanupFinished(historyCleanupRecord);
            
            log.info("Deployment history cleanup finished deleting " +
                    historyCleanupRecord.getDeploymentsDeleted() +
                    " deployment records out of " + 
                    recordsToDelete + " deployment records.");
        }
    }
    
    /**
     * Same loop as deleteDeploymentRequests but for component deployment requests; it writes its
     * progress into the deploymentsDeleted field of its own separate record.
     */
    private void deleteCompRequests(List<UUID> requestIdsToDelete) {
        HistoryCleanupRecord historyCleanupRecord = null;

        int recordsToDelete = requestIdsToDelete.size();

        if (recordsToDelete > 0) {
            historyCleanupRecord = createHistoryCleanupRecord(recordsToDelete);
            
            int i = 0;
            
            while ((i < recordsToDelete) && !new Date().after(endDate)) {
                UUID requestId = requestIdsToDelete.get(i);
                if (log.isDebugEnabled()) {
                    log.debug("Deleting component deployment id: " + requestId);
                }
                txman.forceBegin();
                try {
                    i++;
                    
                    deploymentRequestFactory.deleteCompDeploymentRequest(requestId);
                    historyCleanupRecord = historyCleanupFactory.updateDeploymentsDeleted(historyCleanupRecord.getId(), i);
                    
                    txman.commit();
                    
                    if (log.isTraceEnabled()) {
                        log.trace("Successfully deleted component deployment with id: " + requestId);
                    }
                }
                catch (Exception e) {
                    log.error("Error deleting component deployment id: " + requestId, e);
                }
                finally {
                    txman.forceEnd();
                }
            }
            if (i != recordsToDelete) {
                log.info("Time limit reached; stopping component process history cleanup after " + 
                        "deleting " + i + " deployment histories out of total " +
                        recordsToDelete + " component deployment histories.");
            }
            setHistoryCleanupFinished(historyCleanupRecord);
            
            log.info("Component Deployment history cleanup finished deleting " +
                    historyCleanupRecord.getDeploymentsDeleted() +
                    " component deployment records out of " + 
                    recordsToDelete + " component deployment records.");
        }
    }

    /**
     * Same deadline loop for generic process requests, with no cleanup record. deleted counts only
     * committed deletes while i counts attempts, so with 10 ids and 2 failures the final message
     * reports 8.
     */
    private void deleteGenericRequests(List<UUID> requestIdsToDelete) {
        int recordsToDelete = requestIdsToDelete.size();

        int deleted = 0;

        if (recordsToDelete > 0) {
            int i = 0;

            while ((i < recordsToDelete) && !new Date().after(endDate)) {
                UUID requestId = requestIdsToDelete.get(i);
                if (log.isDebugEnabled()) {
                    log.debug("Deleting generic process id: " + requestId);
                }
                txman.forceBegin();
                try {
                    i++;

                    deploymentRequestFactory.deleteGenericProcessRequest(requestId);
                    txman.commit();
                    deleted++;

                    if (log.isTraceEnabled()) {
                        log.trace("Successfully deleted generic process with id: " + requestId);
                    }
                }
                catch (Exception e) {
                    log.error("Error deleting generic process id: " + requestId, e);
                }
                finally {
                    txman.forceEnd();
                }
            }
            if (i != recordsToDelete) {
                log.info("Time limit reached; stopping generic process history cleanup after " +
                        "deleting " + i + " generic process histories out of total " +
                        recordsToDelete + " generic process histories.");
            }

            log.info("Generic Process history cleanup finished deleting " + deleted +
                    " generic process records out of " + recordsToDelete + " generic process records.");
        }
    }


    /**
     * Uses an ordinary begin/end transaction rather than the forced one in the delete loops. Any
     * failure is rethrown unchecked, so the caller never receives a null record.
     */
    private HistoryCleanupRecord createHistoryCleanupRecord(int recordsToDelete) {
        HistoryCleanupRecord historyCleanupRecord;
        
        //create new history cleanup record
        txman.begin();
        
        try {
            historyCleanupRecord = historyCleanupFactory.createHistoryCleanupRecord(recordsToDelete);
            
            txman.commit();
            
        }
        catch (Exception e) {
            throw new RuntimeException("Error creating new history cleanup record", e);
        }
        finally {
            txman.end();
        }
        return historyCleanupRecord;
    }

    /**
     * Errors are caught and logged here, so run() still goes on to the next cleanup step.
     */
    private void setHistoryCleanupFinished(HistoryCleanupRecord historyCleanupRecord) {       
        txman.begin();
        try {
            historyCleanupFactory.setCleanupFinished(historyCleanupRecord.getId());
            txman.commit();
        }
        catch (Exception e) {
            log.error("Error updating history cleanup record to finished", e);
        }
        finally {
            txman.end();
        }
    }
    
    /**
     * Joins two id sources in a HashSet, so an id that comes from a deleted environment and is
     * also older than the keep date is deleted only once. The returned order follows the set, not
     * age. An exception reaches run() after end() closes the uncommitted transaction.
     */
    protected List<UUID> getCompRequestIdsToDelete(Date now) {
        List<UUID> result = new ArrayList<>();

        txman.begin();

        try {
            Set<UUID> resultSet = new HashSet<>();

            //Add all component deployments from deleted environs.
            if(!Boolean.getBoolean(disableDeletedEnvironmentCleanupProperty)) {
                resultSet.addAll(deploymentRequestFactory.getCompRequestIdsFromDeletedEnvs());
                // At this point resultSet holds only the deleted-environment ids, so the traced
                // count covers just that source.
                if (log.isTraceEnabled() && !resultSet.isEmpty()) {
                    log.trace("Found " + resultSet.size() + " component deployments on deleted environments to delete.");
                }
            }

            int daysToKeep = config.getHistoryCleanupDaysToKeep();
            Date keepDate = getKeepDate(now, daysToKeep);
            //Add all component deployment requests older than the keep date.
            resultSet.addAll(deploymentRequestFactory.getCompRequestIdsToCleanupOlderThan(keepDate));

            result = new ArrayList<>(resultSet);

            if (log.isDebugEnabled()) {
                log.debug("Found " + result.size() + " component deployments in total to delete.");
            }

            txman.commit();
        }
        finally {
            txman.end();
        }

        return result;
    }

    /**
     * Same as getCompRequestIdsToDelete but for whole deployment requests, using the same
     * days-to-keep setting.
     */
    protected List<UUID> getDeploymentRequestIdsToDelete(Date now) {
        List<UUID> result = new ArrayList<>();

        txman.begin();

        try {
            Set<UUID> resultSet = new HashSet<>();

            //Add all deployments from deleted environs.
            if(!Boolean.getBoolean(disableDeletedEnvironmentCleanupProperty)) {
                resultSet.addAll(deploymentRequestFactory.getRequestIdsFromDeletedEnvs());
                if (log.isTraceEnabled() && !resultSet.isEmpty()) {
                    log.trace("Found " + resultSet.size() + " deployments on deleted environments to delete.");
                }
            }

            int daysToKeep = config.getHistoryCleanupDaysToKeep();
            Date keepDate = getKeepDate(now, daysToKeep);
            //Add all deployment requests older than the keep date.
            resultSet.addAll(deploymentRequestFactory.getRequestIdsToCleanupOlderThan(keepDate));

            result = new ArrayList<>(resultSet);

            if (log.isDebugEnabled()) {
                log.debug("Found " + result.size() + " deployments in total to delete.");
            }

            txman.commit();
        }
        finally {
            txman.end();
        }

        return result;
    }

    /**
     * Generic processes have their own days-to-keep setting and no deleted-environment source, so
     * the query result is returned as is, without deduplication.
     */
    protected List<UUID> getGenericRequestIdsToDelete(Date now) {
        List<UUID> result = new ArrayList<>();

        txman.begin();

        try {
            int daysToKeep = config.getGenericHistoryCleanupDaysToKeep();
            Date keepDate = getKeepDate(now, daysToKeep);

            //Add all generic processes older than the keep date.
            result.addAll(deploymentRequestFactory.getGenericRequestIdsToCleanupOlderThan(keepDate));

            if (log.isDebugEnabled()) {
                log.debug("Found " + result.size() + " generic processes in total to delete.");
            }

            txman.commit();
        }
        finally {
            txman.end();
        }

        return result;
    }

    /**
     * Rounds now up to the next midnight, then steps back daysToKeep days. At 14:30 with 30 days
     * to keep, ceiling gives the following 00:00, and the keep date is 00:00 thirty days before
     * that, so requests from today and the 29 days before it are kept. A daysToKeep of 0 gives the
     * next midnight, which makes everything up to now eligible.
     */
    protected Date getKeepDate(Date now, int daysToKeep) {
        Date keepDate = DateUtils.ceiling(now, Calendar.DATE);
        keepDate = DateUtils.addDays(keepDate, -daysToKeep);
        
        return keepDate;
    }    
}
