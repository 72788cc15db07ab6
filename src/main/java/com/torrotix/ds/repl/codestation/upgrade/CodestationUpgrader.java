/*
 * A background daemon thread moves versions from the VFS store to Codestation one at a time. Each
 * round claims a version through the manager's database-backed lock, upgrades it inside a
 * transaction, marks it upgraded and commits, and the lock release is queued on the transaction.
 * When no version can be claimed and none remain unupgraded, the loop ends and the VFS directories
 * are deleted unless the keepvfs property is set. upgrade(id) lets a caller force one version now:
 * it upgrades the version itself if it can take the lock, or otherwise blocks until whoever holds
 * the lock finishes.
 */
package com.torrotix.ds.repl.codestation.upgrade;

import com.torrotix.commons.util.IO;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.util.server.ServerLayoutService;
import com.torrotix.persistence.hibernate.TxManager;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;

public class CodestationUpgrader {

    /**
     * Milliseconds to sleep before each upgrade round, 250 unless the system property overrides
     * it.
     */
    public static final long THROTTLE_TIME = Long.getLong("com.torrotix.ds.repl.codestation.codestationupgrader.throttletime", 250L);
    /**
     * Boolean.getBoolean is true only when the system property is the string "true", ignoring
     * case.
     */
    private static final boolean KEEP_VFS = Boolean.getBoolean("com.torrotix.ds.repl.codestation.codestationupgrader.keepvfs");
    private static Logger log = Logger.getLogger(CodestationUpgrader.class);

    private static CodestationUpgrader instance;

    public static CodestationUpgrader getInstance() {
        if (instance == null) {
            instance = new CodestationUpgrader();
        }
        return instance;
    }

    private final Thread thread;
    private final Upgrader upgrader;
    private final CodestationUpgradeManager manager;

    private CodestationUpgrader() {
        log.debug("initializing Codestation Upgrader...");
        upgrader = new Upgrader();
        manager = new CodestationUpgradeManager();
        // The thread is created once, and a Java Thread can start only once, so calling start()
        // after the thread has finished fails inside Thread.start.
        thread = new Thread(upgrader, "codestation.upgrader");
        thread.setDaemon(true);
    }

    public synchronized void start() {
        if (isRunning()) {
            throw new IllegalStateException("Upgrader already running.");
        }
        log.debug("Starting Upgrades from VFS to Codestation...");
        // The manager is started before the worker thread, which calls it from its first round.
        manager.start();
        thread.start();
    }

    public void upgrade(UUID versionId) throws IOException, InterruptedException, ExecutionException {
        log.info("Got request to immediately upgrade version: " + versionId);
        upgrader.upgradeNow(versionId);
    }

    public boolean isRunning() {
        return thread.isAlive();
    }

    private class Upgrader implements Runnable {

        void upgradeAll() throws InterruptedException {
            TxManager txman = UDTxManagerLookup.get();
            while (true) {
                // The sleep comes before each round, including rounds reached through continue, so
                // polling while other holders keep versions locked happens at most every
                // THROTTLE_TIME.
                Thread.sleep(CodestationUpgrader.THROTTLE_TIME);
                txman.forceBegin();
                try {
                    UpgradeRequest u = acquireUpgradableVersion();
                    // Null means nothing could be claimed right now. If unupgraded versions
                    // remain, they are locked elsewhere, so polling continues; otherwise the work
                    // is done.
                    if (u == null) {
                        if (haveUnupgradedVersions()) {
                            continue;
                        }
                        else {
                            break;
                        }
                    }
                    // The release is registered before the upgrade runs, so it is already queued
                    // even if upgrade or markUpgraded throws.
                    txman.queueFinallyWork(manager.getReleaseLockRunnable(u.getVersionId()));
                    u.upgrade();
                    markUpgraded(u.getVersionId());
                    // The commit is reached only when the upgrade succeeds. An IOException skips
                    // it, is logged, and the loop moves on to the next round.
                    txman.commit();
                }
                catch (IOException e) {
                    log.error("Error in codestation upgrader!", e);
                }
                finally {
                    txman.forceEnd();
                }
            }
            // This is reached only through the break. An interrupt leaves upgradeAll before this
            // point, so the VFS files are then kept.
            if (!KEEP_VFS) {
                cleanupVFS();
            }
        }

        private boolean haveUnupgradedVersions() {
            return manager.hasUnupgradedVersions();
        }

        private void cleanupVFS() {
            File vfsStore = ServerLayoutService.getInstance().getArtifactRepositoryDir().toFile();
            File[] dirs = new File[] {
                new File(vfsStore, "files"),
                new File(vfsStore, "references"),
                new File(vfsStore, "repositories")
            };

            if (log.isDebugEnabled()) {
                log.debug("Cleaning up remaining VFS directories:");
            }
            // The try wraps the whole loop, so the first failed delete also skips the directories
            // after it.
            try {
                for (File dir : dirs) {
                    if (log.isDebugEnabled()) {
                        log.debug("Removing " + dir.getAbsolutePath());
                    }
                    IO.delete(dir);
                }
            }
            catch (IOException e) {
                log.error("Unable to remove VFS directories", e);
            }
        }

        void upgradeNow(UUID id) throws IOException, InterruptedException, ExecutionException {
            TxManager txman = UDTxManagerLookup.get();

            // First, a short transaction that only checks the version. A negative sizeOnDisk marks
            // it as not yet upgraded.
            txman.begin();
            try {
                Version version = FactoryLookup.getVersionFactory().getVersionForId(id);
                if (version == null || version.getSizeOnDisk() >= 0) {
                    // missing or already upgraded
                    return;
                }
            }
            finally {
                txman.end();
            }

            // The lock is taken between transactions, on the manager's own thread and transaction.
            UpgradeRequest req = lockAndGetUpgradeRequest(id);
            boolean waitForUpgrade = false;
            txman.begin();
            try {
                if (req != null) {
                    try {
                        Runnable r = manager.getReleaseLockRunnable(req.getVersionId());
                        txman.queueFinallyWork(r);
                        req.upgrade();
                        markUpgraded(req.getVersionId());
                    }
                    catch (IOException e) {
                        log.error("Failed to upgrade version with ID " + id + ": " + e.getMessage(), e);
                        throw e;
                    }
                }
                else {
                    // Re-reading tells apart the two reasons the lock was refused. A
                    // still-negative size means another holder is upgrading it now.
                    Version version = FactoryLookup.getVersionFactory().getVersionForId(id);
                    if (version != null && version.getSizeOnDisk() < 0) {
                        // we need to wait.
                        waitForUpgrade = true;
                    }
                    /*
                     * returns null in two cases: if the version is already upgraded, or if the version is locked . The
                     * codestation upgrader ensures that every version will be upgraded, so we do not need to queue it
                     * up. We merely need to wait for the lock to be free so we can "immediately" stream the version..
                     */
                }
                // The commit is skipped after a logged IOException, which is passed on to the
                // caller.
                txman.commit();
            }
            finally {
                txman.end();
            }
            // The wait happens after the transaction has ended, so no database transaction is held
            // open while blocking.
            if (waitForUpgrade) {
                log.info("Waiting for other thread/process to finish upgrading version " + id + ".");
                manager.waitForVersionToUpgrade(id);
                log.info("Done waiting for other thread/process to finish upgrading version " + id + ".");
            }
        }

        private UpgradeRequest lockAndGetUpgradeRequest(UUID id) throws ExecutionException, InterruptedException {
            if (manager.acquireLock(id)) {
                return new UpgradeRequest(id);
            }
            return null;
        }

        private void markUpgraded(UUID id) {
            manager.markUpgraded(id);
        }

        /**
         * An ExecutionException is logged and treated as "nothing claimable", which leaves
         * upgradeAll to decide between polling and stopping.
         */
        private UpgradeRequest acquireUpgradableVersion() throws InterruptedException {
            UUID id = null;
            try {
                id = manager.acquireUpgradableVersion();
            }
            catch (ExecutionException e) {
                log.error("Error acquiring lock for upgrade of some version!", e);
            }
            if (id != null) {
                return new UpgradeRequest(id);
            }
            return null;
        }

        @Override
        public void run() {
            log.info("Upgrader Running.");
            try {
                upgradeAll();
            }
            catch (InterruptedException e) {
                log.info("Upgrader Thread interrupted!");
            }
            log.info("Finished upgrading versions.");
        }
    }

}
