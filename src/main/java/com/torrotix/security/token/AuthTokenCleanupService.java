/*
 * Runs AuthTokenCleanupTask periodically on a daemon timer to delete expired auth tokens. start
 * schedules the task on a new timer, so the service can be started again after stop; stop cancels
 * the current timer.
 */
package com.torrotix.security.token;

import java.util.Timer;

import org.apache.log4j.Logger;

/**
 * Service class which is responsible for starting and stopping the timer task
 * that deletes expired auth tokens.
 */
public class AuthTokenCleanupService {
    private static final Logger log = Logger.getLogger(AuthTokenCleanupService.class);

    public static final String TOKEN_CHECK_PERIOD_PROPERTY = "com.torrotix.AuthTokenCleanupService.checkPeriod";

    /**
     * Daemon timer running the cleanup task; null while stopped.
     */
    private Timer timer;

    /**
     * Start the timer. Starting a running service does nothing.
     */
    public synchronized void start() {
        if (timer == null) {
            timer = new Timer("DeleteExpiredAuthTokens", true);
            // The period serves as both the first delay and the interval.
            timer.scheduleAtFixedRate(new AuthTokenCleanupTask(), getCheckPeriod(), getCheckPeriod());
        }
        else {
            log.debug("Auth token cleanup already running");
        }
    }

    /**
     * Stop the timer; start may be called again afterwards.
     */
    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * The period of time between successive deletions of expired auth tokens, in milliseconds.
     * Defaults to one hour, can be set via system property
     * com.torrotix.AuthTokenCleanupService.checkPeriod (in milliseconds).
     */
    private long getCheckPeriod() {
        return Long.getLong(TOKEN_CHECK_PERIOD_PROPERTY, 60L * 60L * 1000L);
    }
}
