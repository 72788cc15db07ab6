/*
 * Single-method hook that cleanup events call to schedule their next run.
 */
package com.torrotix.ds.cleanup;

public interface CleanupScheduler {
    /**
     * Does nothing, so an event given it runs without booking a follow-up.
     */
    CleanupScheduler NOOP_SCHEDULER = () -> {};

    void scheduleNextEvent();
}
