/*
 * Releases every lock held by one acquirer when the workflow it listens to completes. The acquirer
 * id is kept as the "ActivityID" property; the lock manager is transient and is fetched again when
 * absent.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.workflow.WorkflowEventListener;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.subsys.locking.LockManager;

import java.util.EventObject;
import java.util.UUID;

public class LockedWorkflowCompletedListener extends WorkflowEventListener {

    private static final long serialVersionUID = 0L;

    private transient LockManager lockManager;
    
    /**
     * Injects the lock manager; getClass() rejects a null one immediately.
     */
    LockedWorkflowCompletedListener(final UUID id, final LockManager lockManager) {
        this(id);
        this.lockManager = lockManager;
        this.lockManager.getClass();
    }

    public LockedWorkflowCompletedListener() {
    }
    
    public LockedWorkflowCompletedListener(final UUID id) {
        Check.nonNull(id, "activity"); //$NON-NLS$
        setProperty("ActivityID", id.toString()); //$NON-NLS$
    }
    
    @Override
    public void onCompleted(final EventObject event) {
        // The acquirer is the UUID given to the constructor, parsed back from its stored string
        // form.
        final UUID acquirer = UUIDUtil.fromString(getProperty("ActivityID")); //$NON-NLS$
        getLockManager().releaseLocksForAcquirer(acquirer);
    }
    
    /**
     * Returns the injected manager, or LockManager.getInstance() cached on first use.
     */
    LockManager getLockManager() {
        if (this.lockManager == null) {
            this.lockManager = LockManager.getInstance();
        }
        return this.lockManager;
    }
}
