/*
 * Supplies capped exponential backoff with random jitter between transaction attempts. It sleeps
 * through wait on its own monitor, so cancel can wake it early, and once canceled it stays
 * canceled.
 */
package com.torrotix.ds.persistence.database;

import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

class DBOperatorSleeper {
    private static final Logger log = Logger.getLogger(DBOperatorSleeper.class);
    
    /**
     * Baseline taken at class load; now() measures elapsed monotonic milliseconds from it, so
     * wall-clock changes do not affect the sleep.
     */
    private static final long nanoTimeZero = System.nanoTime();
    
    static final long initSleepSeed = 100L;
    static final long maxSleep = 4000L;
    
    // sleep seed is doubled each attempt, up to maxSleep
    private long sleepSeed = initSleepSeed;
    private volatile boolean canceled;
    
    DBOperatorSleeper() {
    }

    synchronized void sleep() {
        long sleep = sleepSeed;
        // Successive seeds are 100, 200, 400, 800, 1600, 3200 and then 4000 from there on; each
        // actual sleep is drawn uniformly from zero up to, but not including, the current seed.
        sleepSeed = Math.min(maxSleep, 2L * sleepSeed);
        
        sleep = ThreadLocalRandom.current().nextLong(sleep);
        try {
            sleep(sleep);
        }
        catch (InterruptedException ie) {
            // An interrupt marks the sleeper canceled, which ends the retry loop, and then
            // restores the thread's interrupt flag.
            cancel();
            Thread.currentThread().interrupt();
        }
    }
    
    synchronized void cancel() {
        canceled = true;
        notifyAll();
        if (log.isDebugEnabled()) {
            log.debug("TX canceled");
        }
    }
    
    boolean canceled() {
        return canceled;
    }
    
    private void sleep(long millis) throws InterruptedException {
        assert Thread.holdsLock(this);
        if (millis > 0L) {
            for (long now = now(), deadline = now + millis; 
                !canceled && (now < deadline);
                now = now()) {
                // Loops because wait can return early, for instance on a spurious wakeup. Each
                // pass recomputes the remaining time and stops as soon as the sleeper is canceled.
                wait(deadline - now);
            }
        }
    }
    
    private long now() {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - nanoTimeZero);
    }
}
