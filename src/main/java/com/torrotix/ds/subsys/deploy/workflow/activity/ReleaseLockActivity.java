/*
 * Releases a named lock held for the current request. The name is stored as an activity property
 * and may contain ${...} references, which are resolved against insecure properties only. execute
 * runs in a transaction as the system user and records the resolved name under traceLockName. It
 * takes the request id from the component request, then the application request, then the process
 * request property, and queues the release to run after the commit. It always returns CLOSED.
 * Collaborators can be supplied through the package-private constructor; otherwise they are looked
 * up lazily.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.DBOperatorLookup;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.subsys.locking.LockManager;

import java.util.Objects;
import java.util.UUID;

import org.apache.log4j.Logger;

public class ReleaseLockActivity extends Activity {
    static private final Logger log = Logger.getLogger(ReleaseLockActivity.class);
    private static final long serialVersionUID = 0L;

    /**
     * Activity property holding the unresolved lock name.
     */
    public static final String LOCK_NAME = "lockName";
    /**
     * Runtime property that receives the resolved lock name.
     */
    public static final String TRACE_LOCK_NAME = "traceLockName";

    private final ActivityFaultHandler faultHandler = new ActivityFaultHandler(log);
    
    /**
     * Transient collaborators are null after deserialization, and the getters below then look them
     * up again.
     */
    private transient DBOperator dbOperator;
    private transient LockManager lockManager;
    private transient UserLookupWrapper userLookupWrapper;

    /**
     * Each collaborator is assigned before its null check, so a null argument throws
     * NullPointerException after the lock name has already been set.
     */
    ReleaseLockActivity(String lockName, DBOperator dbOperator, LockManager lockManager, UserLookupWrapper userLookupWrapper) {
        this(lockName);
        
        this.dbOperator = dbOperator;
        Objects.requireNonNull(dbOperator);
        this.lockManager = lockManager;
        Objects.requireNonNull(lockManager);
        this.userLookupWrapper = userLookupWrapper;
        Objects.requireNonNull(userLookupWrapper);
    }
    
    /**
     * Constructor for persisted activites
     */
    public ReleaseLockActivity(UUID activityId) {
        super(activityId);
    }
    
    /**
     * Constructor for unpersisted activities
     */
    public ReleaseLockActivity(String lockName) {
        // Generates a random id and stores the raw lock name, which may still contain ${...}
        // references.
        super(UUID.randomUUID().toString());
        setProperty(LOCK_NAME, lockName);
    }

    public String getLockName() {
        return getProperty(LOCK_NAME);
    }

    @Override
    public ExecutionStatus execute(ExecutionContext executionContext) throws 
            Exception {
        getDbOperator().runSync(null, context -> {
            UserLookupWrapper userLookupWrapper = getUserLookupWrapper();
            userLookupWrapper.setUser(userLookupWrapper.getSystemUser());
            try {
                String lockName = getResolvedLockName(executionContext);
                // The resolved name is stored on the context so the lock actually released can be
                // traced.
                executionContext.setRuntimeProperty(TRACE_LOCK_NAME, lockName);
                
                // The first non-null of three properties wins. Example: with no
                // activity.comp.request.id but an activity.app.request.id present, the application
                // request id is used.
                String requestIdString = executionContext
                        .getRuntimeProperty("activity.comp.request.id");
                if (requestIdString == null) {
                    requestIdString = executionContext.getRuntimeProperty("activity.app.request.id");
                }
                if (requestIdString == null) {
                    requestIdString = executionContext.getRuntimeProperty("process.request.id");
                }
                UUID requestId = UUIDUtil.fromString(requestIdString);
                
                LockManager lockManager = getLockManager();
                // Queued as post-commit work, so the lock is released only once the transaction
                // commits. The lambda captures the resolved name and request id.
                context.queuePostCommitWork(() -> lockManager.releaseLock(lockName, requestId));
            }
            finally {
                // Always clears the thread's user, even when resolution throws.
                userLookupWrapper.setUser(null);
            }
        }).syncUninterruptibly();

        return ExecutionStatus.CLOSED;
    }

    @Override
    public ExecutionStatus handleFault(ExecutionContext executionContext,
            Exception fault) {
        return faultHandler.handleFault(executionContext, fault);
    }
    
    private String getResolvedLockName(ExecutionContext executionContext) {
        String tentativeLockName = getLockName();
        // Only names containing "${" are resolved. For example, "deploy-${p:x}" goes through the
        // helper, while "deploy" is returned unchanged.
        if (tentativeLockName != null && tentativeLockName.contains("${")) {
            ActivityPropertyHelper activityPropertyHelper = new ActivityPropertyHelper(executionContext);
            try {
                return activityPropertyHelper.getInsecureOnlyResolvedProperty(tentativeLockName);
            }
            catch (IllegalArgumentException e) {
                throw new TranslatableException("Can not resolve secure properties "
                        + "for release lock step.", e);
            }
        }
        return tentativeLockName;
    }
    
    private DBOperator getDbOperator() {
        if (dbOperator == null) {
            dbOperator = DBOperatorLookup.getDBOperator();
        }
        return dbOperator;
    }
    
    private UserLookupWrapper getUserLookupWrapper() {
        if (userLookupWrapper == null) {
            userLookupWrapper = UserLookupWrapper.INSTANCE;
        }
        return userLookupWrapper;
    }
    
    private LockManager getLockManager() {
        if (lockManager == null) {
            lockManager = LockManager.getInstance();
        }
        return lockManager;
    }

}
