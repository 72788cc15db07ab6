/*
 * Cluster-wide locks kept in the hlk_lock table, for servers sharing one database. Each manager
 * has an owner UUID (a fresh one per server start). Lock state is read and written in short
 * transactions of its own on a single worker thread, so a lock outlives the caller's transactions
 * and a caller's rollback never frees or takes a lock. While a lock is held the worker raises its
 * last_locked_heartbeat counter every heartbeat interval; another manager that sees a held lock's
 * counter stand still for the lock timeout (measured on its own clock) treats the holder as gone
 * and takes the lock over. tryLock never waits and refuses a lock this manager already holds, so
 * two threads of one server exclude each other too; tryLockIfNotOwner accepts a lock already held
 * here, for "one server keeps doing this" duties.
 */
package com.torrotix.air.halock;

import com.torrotix.persistence.hibernate.TxManagerReference;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.hibernate.LockOptions;
import org.hibernate.Session;

public class HALockManager {
    private static final Logger log = Logger.getLogger(HALockManager.class);

    /** How often held locks get their heartbeat raised, in milliseconds. */
    private static final long DEFAULT_HEARTBEAT_MILLIS =
            Long.getLong("com.torrotix.air.halock.heartbeatMillis", 10000L);

    /** How long a held lock's heartbeat may stand still before it counts as abandoned. */
    private static final long DEFAULT_LOCK_TIMEOUT_MILLIS =
            Long.getLong("com.torrotix.air.halock.lockTimeoutMillis", 60000L);

    /** Pause between attempts of a blocking lock(). */
    private static final long LOCK_POLL_MILLIS =
            Long.getLong("com.torrotix.air.halock.lockPollMillis", 1000L);

    private final UUID owner;
    private final TxManagerReference txManagerRef;
    private final long lockTimeoutMillis;
    private final ScheduledExecutorService worker;

    /** locks this manager holds */
    private final Set<UUID> ownedLocks = ConcurrentHashMap.newKeySet();

    /**
     * Last heartbeat seen for locks held by others, with the local time it was first seen. Only
     * touched on the worker thread.
     */
    private final Map<UUID, HeartbeatObservation> observations = new HashMap<UUID, HeartbeatObservation>();

    private volatile boolean stopped = false;

    public HALockManager(UUID owner, TxManagerReference txManagerRef) {
        this(owner, txManagerRef, DEFAULT_HEARTBEAT_MILLIS, DEFAULT_LOCK_TIMEOUT_MILLIS);
    }

    public HALockManager(UUID owner, TxManagerReference txManagerRef, long heartbeatMillis,
            long lockTimeoutMillis) {
        if (owner == null || txManagerRef == null) {
            throw new IllegalArgumentException("Owner and transaction manager are required");
        }
        if (heartbeatMillis <= 0 || lockTimeoutMillis <= heartbeatMillis) {
            throw new IllegalArgumentException(
                "The lock timeout must be longer than the heartbeat interval, which must be positive");
        }
        this.owner = owner;
        this.txManagerRef = txManagerRef;
        this.lockTimeoutMillis = lockTimeoutMillis;
        this.worker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "HALockManager-" + owner);
            t.setDaemon(true);
            return t;
        });
        this.worker.scheduleWithFixedDelay(this::heartbeatSafely, heartbeatMillis, heartbeatMillis,
            TimeUnit.MILLISECONDS);
        log.info("HA lock manager started with owner " + owner + ", heartbeat every "
            + heartbeatMillis + " ms, lock timeout " + lockTimeoutMillis + " ms");
    }

    /**
     * Makes sure the lock row exists.
     * @return true if this call created it, false if it was already there
     */
    public boolean createLock(UUID id) {
        checkId(id);
        return call(() -> {
            Session session = txManagerRef.getSession();
            if (session.get(HALock.class, id) != null) {
                return false;
            }
            session.save(new HALock(id));
            return true;
        }, true);
    }

    /**
     * Takes the lock if it is free or abandoned, without waiting.
     * @return true if this call took the lock; false if anyone, including this manager, holds it
     */
    public boolean tryLock(UUID id) {
        checkId(id);
        return call(() -> attemptLock(id, false), false);
    }

    /**
     * Like tryLock, but a lock this manager already holds counts as success and stays held.
     */
    public boolean tryLockIfNotOwner(UUID id) {
        checkId(id);
        return call(() -> attemptLock(id, true), false);
    }

    /**
     * Waits until the lock is taken.
     */
    public void lock(UUID id) throws InterruptedException {
        checkId(id);
        while (!tryLock(id)) {
            if (stopped) {
                throw new IllegalStateException("HA lock manager is stopped");
            }
            Thread.sleep(LOCK_POLL_MILLIS);
        }
    }

    /**
     * Frees the lock if this manager holds it; a lock held by another manager is left alone.
     */
    public void unlock(UUID id) {
        checkId(id);
        call(() -> {
            HALock lock = txManagerRef.getSession().get(HALock.class, id, LockOptions.UPGRADE);
            ownedLocks.remove(id);
            if (lock == null) {
                log.warn("Unlocking HA lock " + id + " that does not exist");
                return null;
            }
            if (lock.isOwnedBy(owner)) {
                lock.release();
                if (log.isDebugEnabled()) {
                    log.debug("Released HA lock " + id);
                }
            }
            else {
                log.warn("Not releasing HA lock " + id + ": it is held by " + lock.getOwner());
            }
            return null;
        }, true);
    }

    /**
     * Raises the counter of the row under a database row lock, creating the row if needed, so the
     * servers sharing the database see one increasing sequence.
     * @return the new counter value
     */
    public long lockAndIncrementCounter(UUID id) {
        checkId(id);
        return call(() -> {
            Session session = txManagerRef.getSession();
            HALock lock = session.get(HALock.class, id, LockOptions.UPGRADE);
            if (lock == null) {
                lock = new HALock(id);
                session.save(lock);
            }
            return lock.heartbeat();
        }, true);
    }

    /**
     * Stops the heartbeat and frees the locks this manager holds. Later calls fail.
     */
    public void stop() {
        if (stopped) {
            return;
        }
        try {
            Future<?> release = worker.submit(() -> {
                for (UUID id : ownedLocks.toArray(new UUID[0])) {
                    try {
                        inTransaction(() -> {
                            HALock lock = txManagerRef.getSession().get(HALock.class, id, LockOptions.UPGRADE);
                            if (lock != null && lock.isOwnedBy(owner)) {
                                lock.release();
                            }
                            return null;
                        });
                    }
                    catch (Exception e) {
                        log.warn("Could not release HA lock " + id + " on shutdown", e);
                    }
                }
                ownedLocks.clear();
            });
            release.get(lockTimeoutMillis, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        catch (Exception e) {
            log.warn("Error releasing HA locks on shutdown", e);
        }
        finally {
            stopped = true;
            worker.shutdownNow();
            log.info("HA lock manager stopped");
        }
    }

    //----------------------------------------------------------------------------------------------
    private boolean attemptLock(UUID id, boolean acceptOwned) {
        HALock lock = txManagerRef.getSession().get(HALock.class, id, LockOptions.UPGRADE);
        if (lock == null) {
            throw new IllegalStateException("HA lock " + id + " does not exist; call createLock first");
        }
        if (!lock.isLocked()) {
            take(lock);
            return true;
        }
        if (lock.isOwnedBy(owner)) {
            // held here already
            ownedLocks.add(id);
            return acceptOwned;
        }

        long now = System.nanoTime();
        HeartbeatObservation seen = observations.get(id);
        if (seen == null || seen.heartbeat != lock.getLastLockedHeartbeat()
                || !lock.getOwner().equals(seen.holder)) {
            observations.put(id, new HeartbeatObservation(lock.getOwner(), lock.getLastLockedHeartbeat(), now));
            return false;
        }
        if (TimeUnit.NANOSECONDS.toMillis(now - seen.seenAtNanos) > lockTimeoutMillis) {
            log.warn("Taking over HA lock " + id + " from " + lock.getOwner()
                + ": its heartbeat has not changed for " + lockTimeoutMillis + " ms");
            take(lock);
            return true;
        }
        return false;
    }

    private void take(HALock lock) {
        lock.acquire(owner);
        ownedLocks.add(lock.getId());
        observations.remove(lock.getId());
        if (log.isDebugEnabled()) {
            log.debug("Acquired HA lock " + lock.getId());
        }
    }

    private void heartbeatSafely() {
        for (UUID id : ownedLocks.toArray(new UUID[0])) {
            try {
                inTransaction(() -> {
                    HALock lock = txManagerRef.getSession().get(HALock.class, id, LockOptions.UPGRADE);
                    if (lock != null && lock.isOwnedBy(owner)) {
                        lock.heartbeat();
                    }
                    else {
                        ownedLocks.remove(id);
                        log.error("HA lock " + id + " is no longer held by this server"
                            + (lock == null ? "" : "; owner is now " + lock.getOwner()));
                    }
                    return null;
                });
            }
            catch (Throwable t) {
                log.error("Failed to update heartbeat of HA lock " + id, t);
            }
        }
    }

    private <T> T call(Callable<T> operation, boolean mustSucceed) {
        if (stopped) {
            throw new IllegalStateException("HA lock manager is stopped");
        }
        Future<T> future = worker.submit(() -> inTransaction(operation));
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    return future.get();
                }
                catch (InterruptedException e) {
                    interrupted = true;
                    if (future.cancel(false)) {
                        throw new RuntimeException("Interrupted while waiting for HA lock operation", e);
                    }
                    // already running: wait for its outcome so a taken lock is reported to the caller
                }
            }
        }
        catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (!mustSucceed && !(cause instanceof IllegalStateException)) {
                log.warn("HA lock operation failed", cause);
            }
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new RuntimeException("HA lock operation failed", cause);
        }
        finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private <T> T inTransaction(Callable<T> operation) throws Exception {
        txManagerRef.begin();
        try {
            T result = operation.call();
            txManagerRef.commit();
            return result;
        }
        finally {
            txManagerRef.end();
        }
    }

    private static void checkId(UUID id) {
        if (id == null) {
            throw new IllegalArgumentException("Lock id cannot be null");
        }
    }

    private static final class HeartbeatObservation {
        final UUID holder;
        final long heartbeat;
        final long seenAtNanos;

        HeartbeatObservation(UUID holder, long heartbeat, long seenAtNanos) {
            this.holder = holder;
            this.heartbeat = heartbeat;
            this.seenAtNanos = seenAtNanos;
        }
    }
}
