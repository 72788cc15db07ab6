/*
 * Adapts the upgrader locking contract to the high-availability lock manager. Each operation
 * fetches the current manager and names the single lock id given at construction, so all calls on
 * one instance act on the same lock.
 */
package com.torrotix.ds.subsys.upgrade;

import com.torrotix.air.upgrade.UpgraderLockingSupport;
import com.torrotix.ds.repl.halock.UDHALockManagerLookup;

import java.util.UUID;

public class HAUpgraderLockingSupport implements UpgraderLockingSupport {
    
    private UUID UPGRADE_LOCK_ID;

    public HAUpgraderLockingSupport(UUID id) {
        this.UPGRADE_LOCK_ID = id;
    }
    
    public boolean createLock() {
        return UDHALockManagerLookup.get().createLock(UPGRADE_LOCK_ID);
    }

    public boolean tryAcquire() {
        // Non-blocking counterpart to lock; the manager's boolean result is passed back unchanged.
        return UDHALockManagerLookup.get().tryLockIfNotOwner(UPGRADE_LOCK_ID);
    }

    public void unlock() {
        UDHALockManagerLookup.get().unlock(UPGRADE_LOCK_ID);
    }

    public void lock() throws InterruptedException {
        UDHALockManagerLookup.get().lock(UPGRADE_LOCK_ID);
    }
}
