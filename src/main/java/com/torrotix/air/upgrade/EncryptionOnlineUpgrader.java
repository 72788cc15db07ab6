/*
 * Base of online upgraders that re-encode stored values. start launches a daemon thread with the
 * given name that takes the upgrader lock (waiting for another server that holds it), then calls
 * upgradeRecords batch after batch until a subclass sets done or stop is called, and releases the
 * lock. With logRecords set, the number of records left is logged before each batch.
 */
package com.torrotix.air.upgrade;

import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public abstract class EncryptionOnlineUpgrader implements OnlineUpgrader, Runnable {
    private static final Logger log = Logger.getLogger(EncryptionOnlineUpgrader.class);

    /** records per batch */
    protected static final int BATCH_SIZE =
            Integer.getInteger("com.torrotix.air.upgrade.batchSize", 100);

    /** pause between batches, in milliseconds */
    protected static final long BATCH_PAUSE_MILLIS =
            Long.getLong("com.torrotix.air.upgrade.batchPauseMillis", 100L);

    /** set by the subclass when no record is left */
    protected final AtomicBoolean done = new AtomicBoolean(false);

    private final AtomicBoolean stopped = new AtomicBoolean(false);
    private final UpgraderLockingSupport locker;
    private final String threadName;
    private final boolean logRecords;
    private volatile Thread thread;

    protected EncryptionOnlineUpgrader(UpgraderLockingSupport locker, String threadName,
            boolean logRecords) {
        if (locker == null) {
            throw new IllegalArgumentException("A locking support is required");
        }
        this.locker = locker;
        this.threadName = threadName == null ? getClass().getSimpleName() : threadName;
        this.logRecords = logRecords;
    }

    @Override
    public synchronized void start() {
        if (thread != null) {
            throw new IllegalStateException(threadName + " was already started");
        }
        locker.createLock();
        thread = new Thread(this, threadName);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void stop() {
        stopped.set(true);
        Thread t = thread;
        if (t != null) {
            t.interrupt();
        }
    }

    @Override
    public void awaitShutdown(long timeout) throws InterruptedException {
        stop();
        Thread t = thread;
        if (t != null) {
            t.join(timeout);
        }
    }

    @Override
    public void run() {
        try {
            locker.lock();
        }
        catch (InterruptedException e) {
            log.info(threadName + " stopped while waiting for its lock");
            return;
        }
        try {
            log.info(threadName + " started");
            while (!done.get() && !stopped.get()) {
                if (logRecords) {
                    logRecordsLeft();
                }
                upgradeRecords(BATCH_SIZE);
                if (!done.get() && BATCH_PAUSE_MILLIS > 0) {
                    Thread.sleep(BATCH_PAUSE_MILLIS);
                }
            }
            log.info(threadName + (done.get() ? " completed" : " stopped"));
        }
        catch (InterruptedException e) {
            log.info(threadName + " interrupted");
        }
        catch (RuntimeException e) {
            log.error(threadName + " failed; it runs again at the next start", e);
        }
        finally {
            locker.unlock();
        }
    }

    private void logRecordsLeft() {
        TxManager txManager = UDTxManagerLookup.get();
        txManager.forceBegin();
        try {
            log.info(threadName + ": " + getRecordsLeftToUpgrade() + " records left to upgrade");
            txManager.commit();
        }
        catch (RuntimeException e) {
            log.warn(threadName + ": could not count the records left", e);
        }
        finally {
            txManager.forceEnd();
        }
    }
}
