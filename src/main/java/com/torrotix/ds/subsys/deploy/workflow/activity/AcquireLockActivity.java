/*
 * Acquires a named lock for the request that owns this workflow and waits until the lock manager
 * signals. execute resolves the lock name, substituting non-secure properties when it contains
 * "${". It then picks the request id, stores the resolved name for tracing, and queues the lock
 * request to run after commit with two continuations. The continuations resume at lockAcquired,
 * which closes the activity, or at lockFailure, which throws, so the failure goes through
 * handleFault. A workflow listener holding the request id is registered as well.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.DBOperatorLookup;
import com.torrotix.ds.subsys.locking.LockManager;

import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Activity to acquire a resource lock.
 */
public class AcquireLockActivity extends Activity {

    private static final Logger log = Logger.getLogger(AcquireLockActivity.class);
    
    private static final long serialVersionUID = 0L;

    public static final String LOCK_NAME = "lockName";

    public static final String TRACE_LOCK_NAME = "traceLockName";

    private final ActivityFaultHandler faultHandler = new ActivityFaultHandler(log);

    /**
     * Transient and looked up lazily, so a deserialized activity fetches it again on first use.
     */
    private transient DBOperator dbOperator;

    private transient LockManager lockManager;

    /**
     * Creates a persistent activity.
     * @param id a UUID identifier unique to this activity
     */
    public AcquireLockActivity(UUID id) {
        super(id);
    }

    /**
     * Constructor for non-persisted object.
     * @param lockName name of lock this activity will attempt to acquire
     */
    public AcquireLockActivity(String lockName) {
        // A fresh random UUID string is used as the activity name.
        super(UUID.randomUUID().toString());
        this.setProperty(LOCK_NAME, lockName);
    }

    /**
     * @return name of lock this activity will attempt to acquire
     */
    public String getLockName() {
        return getProperty(LOCK_NAME);
    }

    /**
     * @param executionContext The context we're being executed in.
     * @return a status of CLOSED.
     */
    public synchronized ExecutionStatus lockAcquired(ExecutionContext executionContext) {
        return ExecutionStatus.CLOSED;
    }

    public synchronized ExecutionStatus lockFailure(ExecutionContext executionContext) throws Exception {
        // The message uses the name that execute stored, so it shows the resolved lock name.
        throw new Exception("Failure Trying to acquire lock " + executionContext.getRuntimeProperty(TRACE_LOCK_NAME));
    }

    @Override
    public ExecutionStatus execute(ExecutionContext executionContext)
        throws Exception {

        // The continuations and runtime are captured now because the queued work runs later,
        // outside this call.
        Continuation lockAcquiredSignal = createLockAcquiredContinuation(executionContext);
        Continuation lockFailureSignal = createLockFailureContinuation(executionContext);
        UUID requestId = getRequestId(executionContext);
        String lockName = getResolvedLockName(executionContext);
        executionContext.setRuntimeProperty(TRACE_LOCK_NAME, lockName);
        LockManager lockManager = getLockManager();
        WorkflowRuntime runtime = executionContext.getRuntime();
        
        // The lock is requested only after the current transaction commits. If the request itself
        // throws, the workflow is resumed at lockFailure so it does not wait forever.
        executionContext.queuePostCommitWork(() -> {
            try {
                lockManager.acquireLock(lockName, requestId, lockAcquiredSignal, lockFailureSignal);
            }
            catch (Exception e) {
                log.error("Lock request call failed", e);
                runtime.continueWorkflow(lockFailureSignal);
            }
        });

        executionContext.getWorkflow().addWorkflowEventListener(new LockedWorkflowCompletedListener(requestId));

        return ExecutionStatus.EXECUTING;
    }

    private Continuation createLockAcquiredContinuation(ExecutionContext theContext) {
        return theContext.continueAt("lockAcquired");
    }

    private Continuation createLockFailureContinuation(ExecutionContext theContext) {
        return theContext.continueAt("lockFailure");
    }

    @Override
    public ExecutionStatus handleFault(ExecutionContext executionContext, Exception fault) {
        return faultHandler.handleFault(executionContext, fault);
    }

    /**
     * Retrieve the id of the request this execution belongs to.
     * @param executionContext The context we're being executed in.
     * @return The request id associated to the execution.
     */
    private UUID getRequestId(ExecutionContext executionContext) {
        // Lookup order is the component request id, then the application request id, then the
        // process request id.
        String id = executionContext.getRuntimeProperty("activity.comp.request.id");

        if (id == null) {
            id = executionContext.getRuntimeProperty("activity.app.request.id");
        }
        if (id == null) {
            id = executionContext.getRuntimeProperty("process.request.id");
        }

        return UUIDUtil.fromString(id);
    }

    private String getResolvedLockName(ExecutionContext executionContext) {
        String tentativeLockName = getLockName();
        // Only names containing "${" need a database transaction. Any IllegalArgumentException
        // from the resolution becomes a translatable error about secure properties, since only
        // non-secure properties can be used in a lock name.
        if (tentativeLockName != null && tentativeLockName.contains("${")) {
            final String[] result = new String[1];
            getDbOperator().runSync(null, dbContext-> {
                ActivityPropertyHelper propertyHelper = new ActivityPropertyHelper(executionContext);
                try {
                    result[0] = propertyHelper.getInsecureOnlyResolvedProperty(tentativeLockName);
                }
                catch (IllegalArgumentException e) {
                    throw new TranslatableException("Can not resolve secure properties for acquire lock step.", e);
                }
            }).syncUninterruptibly();
            return result[0];
        }
        return tentativeLockName;
    }

    private DBOperator getDbOperator() {
        if (dbOperator == null) {
            dbOperator = DBOperatorLookup.getDBOperator();
        }
        return dbOperator;
    }

    private LockManager getLockManager() {
        if (lockManager == null) {
            lockManager = LockManager.getInstance();
        }
        return lockManager;
    }
}
