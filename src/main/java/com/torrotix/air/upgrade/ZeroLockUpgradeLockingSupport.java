/*
 * Upgrader locking for a single server: no database lock, only a lock inside this JVM, so two
 * upgraders sharing this instance still run one at a time.
 */
package com.torrotix.air.upgrade;

import java.util.concurrent.Semaphore;

public class ZeroLockUpgradeLockingSupport implements UpgraderLockingSupport {

    private final Semaphore permit = new Semaphore(1);

    @Override
    public boolean createLock() {
        // nothing to create: the lock lives in this object
        return false;
    }

    @Override
    public boolean tryAcquire() {
        return permit.tryAcquire();
    }

    @Override
    public void lock() throws InterruptedException {
        permit.acquire();
    }

    @Override
    public void unlock() {
        if (permit.availablePermits() == 0) {
            permit.release();
        }
    }
}
