/*
 * Keeps agent and relay status records in the database in step across servers. It runs one
 * foreground sync after a startup delay, then a repeating background sync, plus a repeating relay
 * last-contact update. start clears records synchronously, creates the cluster lock and schedules
 * the jobs on the event loop group, and it must run before synchronizeNow can act. Each foreground
 * sync reschedules the background sync when its transaction ends, and synchronizeNow swaps that
 * schedule for an immediate foreground run. Repeating jobs need the cluster lock from
 * haLockManager, and local ReentrantLocks skip a job while one of the same kind runs in this JVM.
 */
package com.torrotix.ds.subsys.deploy.agent.comm;

import com.torrotix.air.halock.HALockManager;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.util.clock.Clock;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;

import io.netty.channel.EventLoopGroup;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class WebAgentTopologyManager {

    private static final Logger log = Logger.getLogger(WebAgentTopologyManager.class);

    private static final String BACKGROUND_SYNC_DELAY_MILLIS_KEY = "com.torrotix.ds.subsys.deploy.agent.WebAgentTopologyManager.backgroundSyncDelayMillis";
    static final String BACKGROUND_SYNC_DELAY_MILLIS_DEFAULT = "15000";

    private static final String STARTUP_BLOCK_DEADLINE_MILLIS_KEY = "com.torrotix.ds.subsys.deploy.agent.WebAgentTopologyManager.startupBlockDurationMillis";
    static final String STARTUP_BLOCK_DEADLINE_MILLIS_DEFAULT = "30000";

    private static final String FORCE_SYNC_ENABLED = "com.torrotix.ds.subsys.deploy.agent.WebAgentTopologyManager.forceSyncEnabled";

    /**
     * The raw ScheduledFuture is needed because a class literal cannot carry a type argument. The
     * updater gives an atomic getAndSet on the volatile field, so two callers never both take the
     * same future.
     */
    private static final AtomicReferenceFieldUpdater<WebAgentTopologyManager, ScheduledFuture> backgroundSyncFutureUpdater =
        AtomicReferenceFieldUpdater.newUpdater(WebAgentTopologyManager.class, ScheduledFuture.class, "backgroundSyncFuture");

    static final UUID clusterTopologySyncLockId = UUIDUtil.fromString("0e49e80c-664a-4577-8bfe-65495669b171");

    private final WebAgentTopologySynchronizer topologySynchronizer;
    private final DBOperator dbOperator;
    private final EventLoopGroup scheduler;
    private final HALockManager haLockManager;
    private final Clock clock;

    private final long backgroundSyncDelayMillis;
    private final long startupBlockDurationMillis;
    private final boolean syncEnabled;
    private final ReentrantLock topologySyncLock;
    private final ReentrantLock relayUpdateLock;

    private volatile ScheduledFuture<?> backgroundSyncFuture;
    /**
     * Because zero marks "not computed", a deadline that lands exactly on zero is bumped to one.
     */
    private volatile long startupBlockDeadlineNanos; // zero means not yet computed

    public WebAgentTopologyManager(WebAgentTopologySynchronizer topologySynchronizer,
                                   DBOperator dbOperator,
                                   EventLoopGroup scheduler,
                                   HALockManager haLockManager,
                                   Clock clock,
                                   boolean haEnabled) {
        this.topologySynchronizer = Objects.requireNonNull(topologySynchronizer);
        this.dbOperator = Objects.requireNonNull(dbOperator);
        this.scheduler = Objects.requireNonNull(scheduler);
        this.haLockManager = Objects.requireNonNull(haLockManager);
        this.clock = Objects.requireNonNull(clock);
        // A non-numeric value makes Long.parseLong throw NumberFormatException, and the
        // constructor fails.
        this.backgroundSyncDelayMillis = Long.parseLong(System.getProperty(BACKGROUND_SYNC_DELAY_MILLIS_KEY, BACKGROUND_SYNC_DELAY_MILLIS_DEFAULT).trim());
        this.startupBlockDurationMillis = Long.parseLong(System.getProperty(STARTUP_BLOCK_DEADLINE_MILLIS_KEY, STARTUP_BLOCK_DEADLINE_MILLIS_DEFAULT).trim());
        this.syncEnabled = haEnabled || Boolean.getBoolean(FORCE_SYNC_ENABLED);
        this.topologySyncLock = new ReentrantLock();
        this.relayUpdateLock = new ReentrantLock();
    }

    public void start() {
        // Fixes the deadline at start time. Without this call, the first synchronizeNow would
        // compute it and the block would run from that point.
        getStartupBlockDeadlineNanos();
        prepareDatabase();
        haLockManager.createLock(clusterTopologySyncLockId);
        startBackgroundSynchronization();
        startBackgroundRelayLastContactUpdate();
    }

    public void synchronizeNow() {
        if (!syncEnabled) {
            log.debug("Ignoring synchronization request: synchronization not enabled");
            return;
        }

        // Requests during the first startupBlockDurationMillis (30000 by default) are dropped
        // rather than queued. The one-shot sync scheduled in start covers that window.
        if (!isStartupBlockDeadlineExpired()) {
            return;
        }

        ScheduledFuture<?> future = getAndClearBackgroundSyncFuture();
        // The future is null until the first foreground sync ends and reschedules, and null again
        // once another caller has taken it, so overlapping calls give a single foreground run.
        if (future == null) {
            return;
        }

        future.cancel(false);  // Don't try to interrupt
        runForegroundSyncOperation();
    }

    private void startBackgroundSynchronization() {
        if (!syncEnabled) {
            log.debug("Not enabling background synchronization: synchronization not enabled");
            return;
        }

        // This is a one-shot run that uses only the local lock, not the cluster lock. The
        // repeating background sync starts only when this transaction reports success or failure.
        scheduler.schedule(this::runForegroundSyncOperation, startupBlockDurationMillis, TimeUnit.MILLISECONDS);
    }

    private void startBackgroundRelayLastContactUpdate() {
        // Runs even when sync is disabled. The first run comes after the startup block, then
        // backgroundSyncDelayMillis (15000 by default) passes between the end of one run and the
        // start of the next.
        scheduler.scheduleWithFixedDelay(
            this::runRelayLastContactUpdateOperation,
            startupBlockDurationMillis,
            backgroundSyncDelayMillis,
            TimeUnit.MILLISECONDS);
    }

    private long getStartupBlockDeadlineNanos() {
        long deadline = startupBlockDeadlineNanos;

        if (deadline == 0) {
            // Example: with nowNanos() at 1000 and the default 30000 ms block, the deadline is
            // 1000 + 30000000000 = 30000001000.
            deadline = clock.nowNanos() + TimeUnit.MILLISECONDS.toNanos(startupBlockDurationMillis);
            if (deadline == 0) {
                deadline++;
            }
            startupBlockDeadlineNanos = deadline;
        }

        return deadline;
    }

    private void prepareDatabase() {
        // Blocks without reacting to interrupts, so start schedules nothing until this transaction
        // has ended.
        dbOperator.runSync(null, topologySynchronizer::removeRecords).syncUninterruptibly();
    }

    private void handleTransactionError(Throwable cause) {
        log.error("Topology transaction error", cause);
    }

    private void rescheduleBackgroundSync() {
        setBackgroundSyncFuture(scheduler.scheduleWithFixedDelay(
            this::runBackgroundSyncOperation,
            backgroundSyncDelayMillis,
            backgroundSyncDelayMillis,
            TimeUnit.MILLISECONDS));
    }

    private ScheduledFuture<?> getAndClearBackgroundSyncFuture() {
        return backgroundSyncFutureUpdater.getAndSet(this, null);
    }

    ScheduledFuture<?> getBackgroundSyncFuture() {
        return backgroundSyncFutureUpdater.get(this);
    }

    void setBackgroundSyncFuture(ScheduledFuture<?> future) {
        // Cancels any earlier schedule, so at most one repeating background sync stays active.
        ScheduledFuture<?> oldFuture = backgroundSyncFutureUpdater.getAndSet(this, future);
        if (oldFuture != null) {
            oldFuture.cancel(false);
        }
    }

    private void runBackgroundSyncOperation() {
        dbOperator.run(null, new BackgroundSyncOperation());
    }

    private void runForegroundSyncOperation() {
        dbOperator.run(null, new ForegroundSyncOperation());
    }

    private void runRelayLastContactUpdateOperation() {
        dbOperator.run(null, new RelayLastContactUpdateOperation());
    }

    boolean isStartupBlockDeadlineExpired() {
        long deadline = getStartupBlockDeadlineNanos();
        // Comparing by subtraction keeps the result right when nanosecond values wrap past
        // Long.MAX_VALUE. With a deadline of 30000001000 and now at 30000001001, the difference is
        // 1 and the block has expired.
        return deadline == 0 ? false : (clock.nowNanos() - deadline) > 0;
    }

    private abstract class SyncOperation implements DBOperation {

        @Override
        public void transaction(TxContext context) {
            // tryLock skips rather than waits, so a sync that finds another sync running in this
            // JVM returns without work, and the transaction still counts as a success.
            if (topologySyncLock.tryLock()) {
                try {
                    topologySynchronizer.synchronizeAgentAndRelayStatuses(context);
                }
                finally {
                    topologySyncLock.unlock();
                }
            }
        }

        @Override
        public void transactionFailure(Throwable cause) {
            handleTransactionError(cause);
        }

    }

    final class BackgroundSyncOperation extends SyncOperation {
        @Override
        public void transaction(TxContext context) {
            // Only the server that gets the cluster lock syncs in the background. The others log
            // and skip this round.
            if (haLockManager.tryLockIfNotOwner(clusterTopologySyncLockId)) {
                super.transaction(context);
            }
            else {
                if (log.isDebugEnabled()) {
                    log.debug("Topology sync lock held by another server; skipping background sync");
                }
            }
        }
    }

    final class ForegroundSyncOperation extends SyncOperation {

        @Override
        public void transactionSuccess() {
            // Runs even when tryLock skipped the sync, so the background schedule always resumes
            // after a foreground attempt.
            rescheduleBackgroundSync();
        }

        @Override
        public void transactionFailure(Throwable cause) {
            rescheduleBackgroundSync();
            super.transactionFailure(cause);
        }
    }

    final class RelayLastContactUpdateOperation implements DBOperation {
        @Override
        public void transaction(TxContext context) {
            if (haLockManager.tryLockIfNotOwner(clusterTopologySyncLockId)) {
                // Uses its own lock, so a relay update can run while a topology sync holds
                // topologySyncLock.
                if (relayUpdateLock.tryLock()) {
                    try {
                        topologySynchronizer.updateRelayLastContactTimes(context);
                    }
                    finally {
                        relayUpdateLock.unlock();
                    }
                }
            }
            else {
                if (log.isDebugEnabled()) {
                    log.debug("Topology sync lock held by another server; skipping relay last contact update");
                }
            }
        }
    }
}
