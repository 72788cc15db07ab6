/*
 * The lock an online upgrader holds while it works, so that only one server of a cluster runs it.
 */
package com.torrotix.air.upgrade;

public interface UpgraderLockingSupport {

    /**
     * Makes sure the lock exists.
     * @return true if this call created it
     */
    boolean createLock();

    /**
     * Takes the lock without waiting.
     * @return true if the lock is now held here
     */
    boolean tryAcquire();

    /**
     * Waits until the lock is held here.
     */
    void lock() throws InterruptedException;

    /**
     * Releases the lock.
     */
    void unlock();
}
