/*
 * Grants named, database-backed locks to workflow acquirers and resumes a waiting workflow once
 * its request is granted. Each public entry point runs a transaction that first takes the LOCKNAME
 * row lock, reads or changes LockRequest rows through the request factory, and queues follow-up
 * work to run after commit. A release queues a new transaction that grants the oldest waiting
 * request for that name. That grant then queues the workflow continuation, so a workflow resumes
 * only after its acquired flag is committed. Collaborators come from the package-private
 * constructor or, when they are absent, from global lookups.
 */
package com.torrotix.ds.subsys.locking;

import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.DBOperatorLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.synchronization.ProcessSyncFactory;

import io.netty.util.concurrent.Future;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.log4j.Logger;

public class LockManager {

    private static final Logger log = Logger.getLogger(LockManager.class);

    /**
     * Built with the no-argument constructor, so every collaborator field stays null and each
     * getter falls back to its global lookup.
     */
    private static LockManager instance = new LockManager();

    public static LockManager getInstance() {
        return instance;
    }

    private LockableFactory lockFactory;

    private LockRequestFactory requestFactory;

    private ProcessSyncFactory syncFactory;

    private DBOperator dbOperator;

    private WorkflowRuntime workflowRuntime;

    LockManager() {
    }

    /**
     * Takes all five collaborators directly and rejects nulls, so this instance never falls back
     * to the global lookups.
     */
    LockManager(LockableFactory lockFactory, LockRequestFactory requestFactory,
        ProcessSyncFactory syncFactory, DBOperator dbOperator, WorkflowRuntime workflowRuntime) {
        this.lockFactory = Objects.requireNonNull(lockFactory);
        this.requestFactory = Objects.requireNonNull(requestFactory);
        this.syncFactory = Objects.requireNonNull(syncFactory);
        this.dbOperator = Objects.requireNonNull(dbOperator);
        this.workflowRuntime = Objects.requireNonNull(workflowRuntime);
    }

    /**
     * Records a request for lockName. When no other request of any state exists for that lockable,
     * it marks the request acquired and resumes successContinuation after commit; otherwise the
     * request waits until a release serves it. The caller blocks until the transaction finishes.
     */
    public void acquireLock(String lockName, UUID acquirer, Continuation successContinuation, Continuation failureContinuation) {
        getDbOperator().runSync(null, (context) -> {
            // Taken first so the lookup, creation and grant check below run under the same
            // LOCKNAME row lock as every release and grant.
            getSyncFactory().acquireRowLock(LockManager.LOCKNAME);

            if (log.isDebugEnabled()) {
                log.debug("Getting lockable for name: " + lockName);
            }

            Lockable lockable = createOrGetLockable(lockName);

            if (log.isDebugEnabled()) {
                log.debug("Creating request for lock with name " + lockName + " in request()...");
            }
            
            LockRequest request = getRequestFactory().createLockRequest(acquirer,
                failureContinuation, successContinuation, lockable);

            // Example: if acquirer A already holds the lock, or B is already waiting, the check
            // finds that other row and the new request is left unacquired.
            if (getRequestFactory().isLockRequestImmediatelyGrantable(request)) {
                log.debug("Lock is not yet acquired, acquiring lock and continuing workflow");
                request.setAcquired(true);
                // Deferred to post-commit so the workflow never continues while the acquired flag
                // could still roll back.
                context.queuePostCommitWork(toResumeWorkflow(successContinuation));
            }

            context.flush();
        }).syncUninterruptibly();
    }

    /**
     * Deletes only this acquirer's acquired requests for lockName and leaves its waiting requests
     * for that name in place. Unlike acquireLock it does not wait for the transaction, and the
     * listener below only logs a failure.
     */
    public void releaseLock(String lockName, UUID acquirer) {
        getDbOperator().runSync(null, (context) -> {
            getSyncFactory().acquireRowLock(LOCKNAME);
            
            List<LockRequest> foundRequests = getRequestFactory()
                .getLockRequestsForLockNameAndAcquirer(lockName, acquirer);

            for (LockRequest request : foundRequests) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Found lock %s for acquirer %s", lockName, acquirer));
                }
                
                if (request.isAcquired()) {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Removing lock %s with acquirer %s", lockName, acquirer));
                    }
                    getRequestFactory().deleteLockRequest(request);
                }
            }

            // Queued even when nothing was deleted; the grant pass checks again under the row lock
            // and does nothing if the lock is still held.
            context.queuePostCommitWork(toServicePendingLockRequest(lockName));
        })
        .addListener((Future<Void> future) -> {
            if (!future.isSuccess()) {
                log.error(String.format("Lock release failure: name={%s}", lockName), future.cause());
            }
        });
    }

    /**
     * Finds every lockable that has requests but no acquired one and queues a grant pass for each
     * after commit, so that any waiters left after a bulk release are served.
     */
    public void servicePendingLockRequests() {
        getDbOperator().runSync(null, (context) -> {
            List<Lockable> lockables = getLockFactory().getAllUnlockedLockablesWithPendingLocks();
            for (Lockable lockable : lockables) {
                String lockName = lockable.getLockName();
                // Checks again by name although the query already left out locked lockables; only
                // lockables that are still unlocked get a grant pass.
                if (! getLockFactory().isLockableLocked(lockable)) {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Lockable %s is not locked, checking for pending locks", lockName));
                    }
                    context.queuePostCommitWork(toServicePendingLockRequest(lockName));
                }
                else {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Lockable %s is locked", lockName));
                    }
                }
            }
            context.flush();
        }).syncUninterruptibly();
    }

    /**
     * Reuses the Lockable for lockName or creates one. Because lock_name is unique, at most one
     * can exist per name.
     */
    private Lockable createOrGetLockable(String lockName) {
        Lockable result = getLockFactory().getLockableForName(lockName);
        if (result == null) {
            result = getLockFactory().createLockable(lockName);
            if (log.isDebugEnabled()) {
                log.debug(String.format("Created lock: id=%s name={%s}", result.getId(), lockName));
            }
        }
        else {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Lockable already exits: name={%s}", lockName));
            }
        }
        return result;
    }

    public void releaseLocksForAcquirer(UUID acquirer) {
        getDbOperator().runSync(null, (context) -> {
            releaseLocksForAcquirer(acquirer, context);
        }).syncUninterruptibly();
    }

    /**
     * Deletes every request of the acquirer, acquired or waiting, across all lock names, inside
     * the caller's transaction. The queued sweep runs only after that transaction commits.
     */
    public void releaseLocksForAcquirer(UUID acquirer, DBOperation.TxContext context) {
        getSyncFactory().acquireRowLock(LOCKNAME);

        List<LockRequest> locks = getRequestFactory().getLockRequestsForAcquirer(acquirer);
        for (LockRequest lock : locks) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Deleting lock requests for acquirer %s with lockName %s", acquirer, lock.getLockable().getLockName()));
            }
            getRequestFactory().deleteLockRequest(lock);
        }

        // A full sweep rather than a grant for one name, because the deleted rows may have freed
        // any number of lockables.
        context.queuePostCommitWork(this::servicePendingLockRequests);
        context.flush();
    }

    /**
     * Builds the post-commit step that, in a new transaction, grants the oldest waiting request
     * for lockName if no acquired request exists for it. Each run grants at most one waiter; the
     * others wait for the next release.
     */
    private Runnable toServicePendingLockRequest(String lockName) {
        return () -> {
            getDbOperator().runSync(null, (context) -> {
                getSyncFactory().acquireRowLock(LOCKNAME);
                LockRequest request = getRequestFactory().getUnacquiredLockRequestForLockName(lockName);
                if (request != null) {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Pending lock request found: lock={%s}", lockName));
                    }
                    // Waiting requests also exist while the lock is held, so finding one is not
                    // enough to grant it.
                    if (! getLockFactory().isLockableLocked(request.getLockable())) {
                        request.setAcquired(true);
                        context.queuePostCommitWork(toResumeWorkflow(request.getSuccessContinuation()));
                    }
                }
                else {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("No pending lock request found: lock={%s}", lockName));
                    }
                }
                context.flush();
            }).addListener((Future<Void> future) -> {
                if (!future.isSuccess()) {
                    log.error(String.format("Lock acquisition failure: lock={%s}", lockName), future.cause());
                }
            });
        };
    }

    private Runnable toResumeWorkflow(Continuation continuation) {
        return (() -> getWorkflowRuntime().continueWorkflow(continuation));
    }

    /**
     * Each getter below prefers the injected collaborator and otherwise asks the global lookup on
     * every call, without caching the result.
     */
    private DBOperator getDbOperator() {
        if (dbOperator == null) {
            return DBOperatorLookup.getDBOperator();
        }
        else {
            return dbOperator;
        }
    }

    private WorkflowRuntime getWorkflowRuntime() {
        if (workflowRuntime == null) {
            return ServiceRegistry.getInstance().getInstance(WorkflowRuntime.class);
        }
        else {
            return workflowRuntime;
        }
    }
    
    private ProcessSyncFactory getSyncFactory() {
        if (syncFactory == null) {
            return ProcessSyncFactory.getInstance();
        }
        else {
            return syncFactory;
        }
    }

    private LockRequestFactory getRequestFactory() {
        if (requestFactory == null) {
            return FactoryLookup.getLockRequestFactory();
        }
        else {
            return requestFactory;
        }
    }

    private LockableFactory getLockFactory() {
        if (lockFactory == null) {
            return FactoryLookup.getLockableFactory();
        }
        else {
            return lockFactory;
        }
    }
    
    /**
     * Name of the row lock that every path here takes before it reads or changes lock requests.
     */
    static final String LOCKNAME = "LOCK-ACQUISITION-LOCK";
}
