/*
 * The lock that keeps two servers from upgrading workflow traces at the same time.
 */
package com.torrotix.air.workflow;

public interface WorkflowTraceUpgraderLockingSupport {

    /**
     * Makes sure the lock exists.
     * @return true if this call created it
     */
    boolean createLock();

    /**
     * Takes the lock without waiting; a lock this server already holds counts as taken.
     * @return true if this server holds the lock
     */
    boolean tryAcquire();

    /**
     * Releases the lock.
     */
    void unlock();
}
