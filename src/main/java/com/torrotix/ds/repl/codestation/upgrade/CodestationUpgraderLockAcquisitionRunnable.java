/*
 * Keeps a per-version logical lock as locked and upgraded flags on VersionUpgrade rows. Every
 * acquire and release runs as a Callable on one daemon executor thread, each in its own forced
 * transaction that reads the row with a pessimistic row lock and commits at once. So lock changes
 * are committed independently of the caller's transaction, are serialized within this process by
 * the single thread, and are serialized across processes by the database row lock. markUpgraded is
 * the exception: it runs in the caller's current session, so it takes effect only when the caller
 * commits.
 */
package com.torrotix.ds.repl.codestation.upgrade;

import com.torrotix.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.LockOptions;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

class CodestationUpgraderLockAcquisitionRunnable {

    private static final Logger log = Logger.getLogger(CodestationUpgraderLockAcquisitionRunnable.class);

    CodestationUpgraderLockAcquisitionRunnable() {
        ThreadFactory tf = new NamedThreadFactory("CodestationUpgradeLocker", NamedThreadFactory.ThreadMode.DAEMON);
        // A single thread means at most one lock operation from this process is in flight at a
        // time.
        service = Executors.newSingleThreadExecutor(tf);
    }

    /**
     * Blocks until the executor has run the callable. The result is true only if the row exists
     * and was neither locked nor upgraded, in which case it is now locked.
     */
    boolean acquireLock(UUID versionId) throws ExecutionException, InterruptedException {
        AcquireLockCallable callable = new AcquireLockCallable(versionId);
        return service.submit(callable).get();
    }

    /**
     * Waiting for the release is not abandoned on interrupt: the loop keeps calling get until the
     * task is done, then restores the interrupt flag. A failure inside the callable still escapes
     * as ExecutionException.
     */
    void releaseLock(UUID versionId) throws ExecutionException {
        boolean interrupted = false;
        try {
            ReleaseLockCallable callable = new ReleaseLockCallable(versionId);
            Future<Void> task = service.submit(callable);

            while (!task.isDone()) {
                try {
                    task.get();
                }
                catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        }
        finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Returns the id of a version this call has just locked, or null if none was free or a
     * concurrent holder claimed it first.
     */
    UUID acquireUpgradableVersion() throws ExecutionException, InterruptedException {
        AcquireUnupgradedVersionLockCallable callable = new AcquireUnupgradedVersionLockCallable();
        return service.submit(callable).get();
    }

    /**
     * The caller must hold the logical lock and commit its own transaction for the flag to
     * persist. If the row is not locked, an error is logged and nothing changes.
     */
    void markUpgraded(UUID id) {
        VersionUpgrade upgrade = getUpgrade(id);
        if (upgrade.isLocked()) {
            upgrade.setUpgraded(true);
        }
        else {
            Exception e = new Exception("Can't upgrade version that is not currently locked!");
            log.error(e.getMessage(), e);
        }
    }

    private VersionUpgrade getUpgrade(UUID id) {
        TxManager txman = UDTxManagerLookup.get();
        Session session = txman.getSession();
        // LockOptions.UPGRADE makes Hibernate take a pessimistic database row lock, held until the
        // current transaction ends.
        return session.get(VersionUpgrade.class, id, LockOptions.UPGRADE);
    }

    private final ExecutorService service;

    /**
     * Clears the locked flag in its own committed transaction. Releasing a lock that is not set is
     * logged as an error and otherwise ignored.
     */
    private class ReleaseLockCallable implements Callable<Void> {

        private final UUID id;

        ReleaseLockCallable(UUID verId) {
            id = verId;
        }

        @Override
        public Void call() throws Exception {
            TxManager txman = UDTxManagerLookup.get();
            txman.forceBegin();
            try {
                if (log.isDebugEnabled()) {
                    log.debug("Releasing Lock - Acquire ROW LOCK for " + id);
                }
                VersionUpgrade upgrade = getUpgrade(id);
                if (upgrade.isLocked()) {
                    upgrade.setLocked(false);
                    if (log.isDebugEnabled()) {
                        log.debug("Releasing Lock - set locked false for " + id);
                    }
                }
                else {
                    Exception e = new Exception("Tried to release a lock that is not currently held!");
                    log.error(e.getMessage(), e);
                }
                txman.commit();
                if (log.isDebugEnabled()) {
                    log.debug("Releasing Lock - ROW LOCK Released for " + id);
                }
            }
            finally {
                txman.forceEnd();
            }
            return null;
        }
    }

    private class AcquireLockCallable implements Callable<Boolean> {

        private final UUID id;

        AcquireLockCallable(UUID id) {
            this.id = id;
        }

        @Override
        public Boolean call() throws Exception {
            boolean result = false;
            TxManager txman = UDTxManagerLookup.get();
            txman.forceBegin();
            try {
                if (log.isDebugEnabled()) {
                    log.debug("Acquire Lock - Acquire ROW LOCK for " + id);
                }
                VersionUpgrade upgrade = getUpgrade(id);

                // A missing row, a row locked by another holder and an already upgraded row all
                // give false, with no difference between them.
                if ((upgrade != null) && !upgrade.isLocked() && !upgrade.isUpgraded()) {
                    upgrade.setLocked(true);
                    result = true;
                    if (log.isDebugEnabled()) {
                        log.debug("Acquire Lock - set locked true for " + id);
                    }
                }
                else {
                    log.debug("Lock currently held");
                }
                txman.commit();
                if (log.isDebugEnabled()) {
                    log.debug("Acquire Lock - ROW LOCK Released for " + id);
                }
            }
            finally {
                txman.forceEnd();
            }
            return result;
        }
    }

    private class AcquireUnupgradedVersionLockCallable implements Callable<UUID> {

        AcquireUnupgradedVersionLockCallable() {}

        @Override
        public UUID call() throws Exception {
            UUID result = null;
            TxManager txman = UDTxManagerLookup.get();
            txman.forceBegin();

            try {
                if (log.isDebugEnabled()) {
                    log.debug("Acquire Unupgraded version start ");
                }
                // Find one version that is neither locked nor upgraded.
                Criteria crit = txman.getSession().createCriteria(VersionUpgrade.class);
                crit.add(Restrictions.eq("locked", false));
                crit.add(Restrictions.eq("upgraded", false));
                crit.setMaxResults(1);
                List<VersionUpgrade> versions = crit.list();
                if (versions.size() == 1) {
                    VersionUpgrade version = versions.get(0);
                    if (log.isDebugEnabled()) {
                        log.debug("Acquire Unupgraded Lock - Acquire ROW LOCK for " + version.getId());
                    }
                    VersionUpgrade upgrade = getUpgrade(version.getId());
                    txman.getSession().refresh(upgrade, LockOptions.UPGRADE);
                    // Re-checks locked under the row lock, because another holder may have set it
                    // between the query and this read.
                    if (!upgrade.isLocked()) {
                        upgrade.setLocked(true);
                        result = version.getId();
                        if (log.isDebugEnabled()) {
                            log.debug("Acquire Unupgraded Lock - set locked true for " + upgrade.getId());
                        }
                    }
                    else {
                        log.debug("Lock currently held");
                    }
                }
                txman.commit();
                if (log.isDebugEnabled()) {
                    log.debug("Acquired Unupgraded Lock - Finish ");
                    if (result != null) {
                        log.debug("Acquired Unupgraded Lock - ROW LOCK Released for " + result);
                    }
                }
            }
            finally {
                txman.forceEnd();
            }
            return result;
        }
    }

}
