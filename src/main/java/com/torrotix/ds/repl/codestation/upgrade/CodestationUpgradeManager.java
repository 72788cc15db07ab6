/*
 * Front for the upgrader's bookkeeping in ds_version_upgrade. Lock changes go through
 * CodestationUpgraderLockAcquisitionRunnable, which commits each of them on its own thread and
 * transaction; waits for a version locked elsewhere go through an UpgradeCheckRunnable that start()
 * runs on a daemon thread. Whether unupgraded versions remain, and marking a version upgraded, are
 * read and written in the caller's current transaction.
 */
package com.torrotix.ds.repl.codestation.upgrade;

import com.torrotix.ds.persistence.database.FactoryLookup;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;

class CodestationUpgradeManager {

    private static final Logger log = Logger.getLogger(CodestationUpgradeManager.class);

    private final CodestationUpgraderLockAcquisitionRunnable locker;
    private final UpgradeCheckRunnable upgradeChecker;
    private Thread checkThread;

    CodestationUpgradeManager() {
        locker = new CodestationUpgraderLockAcquisitionRunnable();
        upgradeChecker = new UpgradeCheckRunnable();
    }

    /**
     * Starts the thread that polls the versions being waited on. Until it runs, and after it
     * stops, waitForVersionToUpgrade returns at once. A second call while it runs does nothing.
     */
    synchronized void start() {
        if (checkThread != null && checkThread.isAlive()) {
            return;
        }
        checkThread = new Thread(upgradeChecker, "codestation.upgrade.check");
        checkThread.setDaemon(true);
        checkThread.start();
    }

    /**
     * The returned work releases the version's lock in its own committed transaction; meant to be
     * queued as finally work of the transaction that upgrades the version, so the lock is freed
     * whether or not that transaction commits.
     */
    Runnable getReleaseLockRunnable(final UUID versionId) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    locker.releaseLock(versionId);
                }
                catch (ExecutionException e) {
                    log.error("Failed to release upgrade lock of version " + versionId, e);
                }
            }
        };
    }

    /**
     * True while any ds_version_upgrade row is not marked upgraded, locked or not.
     */
    boolean hasUnupgradedVersions() {
        return FactoryLookup.getDeployConfigFactory().getNumberOfUnupgradedVersions() > 0;
    }

    /**
     * Blocks until the version's upgrade lock is seen free (or the check thread is not running).
     */
    void waitForVersionToUpgrade(UUID versionId) throws InterruptedException {
        CountDownLatch latch = upgradeChecker.getWaitForUpgradeCountDownLatch(versionId);
        latch.await();
    }

    /**
     * True if this call locked the version, which exists and is neither locked nor upgraded.
     */
    boolean acquireLock(UUID versionId) throws ExecutionException, InterruptedException {
        return locker.acquireLock(versionId);
    }

    /**
     * Sets the upgraded flag in the caller's transaction; the caller must hold the lock.
     */
    void markUpgraded(UUID versionId) {
        locker.markUpgraded(versionId);
    }

    /**
     * Locks some version that is neither locked nor upgraded and returns its id, or null if none
     * could be claimed.
     */
    UUID acquireUpgradableVersion() throws ExecutionException, InterruptedException {
        return locker.acquireUpgradableVersion();
    }
}
