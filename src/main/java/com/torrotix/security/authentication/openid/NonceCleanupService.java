/*
 * Runs NonceCleanupTask periodically on a daemon timer to delete expired AuthNonce records. start
 * schedules the task and stop cancels the timer.
 */
package com.torrotix.security.authentication.openid;

import com.torrotix.ds.persistence.database.FactoryLookup;

import java.util.Timer;

/**
 * Service class which is responsible of starting and stopping the timer task
 * for deleting expired OpenID State tokens AuthNonces.
 */
public class NonceCleanupService {
    public static final String TOKEN_CHECK_PERIOD_PROPERTY = "com.torrotix.NonceCleanupService.checkPeriod";

    /**
     * Start the timer
     */
    public void start() {
        // The configured period serves as both the first delay and the interval, so the first
        // cleanup runs one period after start. Fixed-rate scheduling runs late executions back to
        // back to catch up.
        timer.scheduleAtFixedRate(new NonceCleanupTask(FactoryLookup.getAuthNonceFactory()),
                                  getCheckPeriod(),
                                  getCheckPeriod());
    }

    /**
     * Stop the timer. Cannot be re-started.
     */
    public void stop() {
        // A cancelled Timer rejects new tasks, so calling start after stop throws
        // IllegalStateException.
        timer.cancel();
    }

    /**
     * The period of time between successive deletions of expired oauth AuthNonces
     * Retrieved in milliseconds
     * Defaults to 60 seconds, can be manually set via system property
     * com.torrotix.NonceCleanupService.checkPeriod (in milliseconds)
     */
    private long getCheckPeriod() {
        // A property value that is not a number is ignored and the default applies.
        return Long.getLong(TOKEN_CHECK_PERIOD_PROPERTY, 60000L);
    }

    /**
     * Daemon timer that runs the cleanup task.
     */
    final Timer timer = new Timer("DeleteExpiredNonce", true);

}
