/*
 * Lets threads block until another holder releases a version's upgrade lock. A waiter obtains a
 * latch per version id from a shared concurrent map. The run loop, every THROTTLE_TIME (60 seconds
 * by default), opens a transaction, reads each waited-on VersionUpgrade, and counts down and
 * removes the latch once the row is unlocked. On interrupt, shutdown releases all current waiters,
 * and later requests get latches that are already released. The running flag is guarded by this
 * object's monitor.
 */
package com.torrotix.ds.repl.codestation.upgrade;

import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;
import org.hibernate.Session;

class UpgradeCheckRunnable implements Runnable {

    private static final Logger log = Logger.getLogger(UpgradeCheckRunnable.class);

    private static final long THROTTLE_TIME =
            Long.getLong("com.torrotix.ds.repl.codestation.upgrade.UpgradeCheckRunnable.THROTTLE_TIME", 60_000L);

    /**
     * One latch per id, shared by every waiter on that id. The last constructor argument sets the
     * concurrency level to 1.
     */
    private final ConcurrentHashMap<UUID, CountDownLatch> id2latch = new ConcurrentHashMap<>(16, 0.75f, 1);
    private boolean running;
    private TxManager txman;

    /*
     * Run this forever until asked to stop.
     * There should only be one of these running.
     * DO NOT do DB access in synchronized blocks!!
     */
    @Override
    public void run() {
        synchronized (this) {
            running = true;
        }
        try {
            // loop forever.  Daemon thread.  Hopefully our caller interrupts us.
            while (true) {
                txman = UDTxManagerLookup.get();
                try {
                    txman.forceBegin();
                    for (Map.Entry<UUID, CountDownLatch> e : id2latch.entrySet()) {
                        UUID id = e.getKey();
                        CountDownLatch latch = e.getValue();
                        VersionUpgrade upgrade = getVersion(id);
                        if(upgrade == null || !upgrade.isLocked()) {
                            // no longer locked!
                            latch.countDown();
                            // The two-argument remove deletes the entry only while it still maps
                            // to this latch.
                            id2latch.remove(id, latch);
                        }
                    }
                }
                catch (Throwable t) {
                    log.error("Exception checking upgrade status!", t);
                }
                finally {
                    txman.forceEnd();
                }
                // The sleep is outside the inner try, so an interrupt here leaves the loop and
                // reaches shutdown.
                Thread.sleep(THROTTLE_TIME);
            }
        }
        catch (InterruptedException e) {
            // time to exit!
            shutdown();
        }
    }

    synchronized void shutdown() {
        // must shut this down such that future calls release immediately.
        running = false;
        for (CountDownLatch latch : id2latch.values()) {
            latch.countDown();
        }
    }

    /*
     * Synchronized, so that it will synchronize with the shutdown method.
     * This ensures that "after" shutdown, we don't have to worry about someone
     * blocking for a lock that will never be unlocked.
     * And don't do any DB (hibernate) access here!
     */
    synchronized CountDownLatch getWaitForUpgradeCountDownLatch(UUID id) {
        // The new latch is used only if no other waiter has registered for this id. For example,
        // if caller A stores its latch for id X, caller B gets A's latch back and both are
        // released together.
        CountDownLatch latch = new CountDownLatch(1);
        CountDownLatch result;
        if (running) {
            result = id2latch.putIfAbsent(id, latch);
            if (result == null) {
                result = latch;
            }
        }
        else {
            // just return pre-finished latch.
            result = latch;
            result.countDown();
        }
        return result;
    }

    /**
     * This is a plain read without a row lock, so polling does not block lock holders.
     */
    private VersionUpgrade getVersion(UUID id) {
        Session session = txman.getSession();
        return session.get(VersionUpgrade.class, id);
    }
}
