/*
 * Protects the workflow trace upgrader with a single high-availability lock, named by a fixed
 * UUID, through the lock manager that UDHALockManagerLookup returns on each call.
 */
package com.torrotix.ds;

import com.torrotix.air.workflow.WorkflowTraceUpgraderLockingSupport;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.repl.halock.UDHALockManagerLookup;

import java.util.UUID;

public class UDWorkflowTraceUpgraderHALocking implements WorkflowTraceUpgraderLockingSupport {
    private static final UUID WORKFLOW_TRACE_UPGRADER_LOCK_ID =
        UUIDUtil.fromString("d4bc5913-9c7b-496e-8696-769a79b065dd");
    
    @Override
    public boolean createLock() {
        return UDHALockManagerLookup.get().createLock(WORKFLOW_TRACE_UPGRADER_LOCK_ID);
    }

    @Override
    public boolean tryAcquire() {
        // Tries to take the lock through tryLockIfNotOwner and returns its boolean result to the
        // upgrader unchanged.
        return UDHALockManagerLookup.get().tryLockIfNotOwner(WORKFLOW_TRACE_UPGRADER_LOCK_ID);
    }

    @Override
    public void unlock() {
        UDHALockManagerLookup.get().unlock(WORKFLOW_TRACE_UPGRADER_LOCK_ID);
    }
}
