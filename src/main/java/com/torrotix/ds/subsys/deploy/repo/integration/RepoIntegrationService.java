/*
 * Runs the automatic version import check (AutoIntegrationTask) on a daemon timer, every period
 * milliseconds, first after one period. The period is taken at construction, from the system
 * configuration key named by autoIntegrationPeriod. start and stop may each be called once, in
 * that order.
 */
package com.torrotix.ds.subsys.deploy.repo.integration;

import java.util.Timer;

import org.apache.log4j.Logger;

public class RepoIntegrationService {
    private static final Logger log = Logger.getLogger(RepoIntegrationService.class);

    /**
     * Suffix of the system configuration key that holds the period, in milliseconds.
     */
    public static final String autoIntegrationPeriod = "autoIntegrationPeriod";

    private final long period;
    private Timer timer;

    public RepoIntegrationService(long period) {
        if (period <= 0) {
            throw new IllegalArgumentException("Automatic integration period must be positive: " + period);
        }
        this.period = period;
    }

    public long getPeriod() {
        return period;
    }

    public synchronized void start() {
        if (timer != null) {
            throw new IllegalStateException("Repository integration service already started");
        }
        log.info("Starting automatic version import checks every " + period + " ms");
        timer = new Timer("RepoIntegrationService", true);
        timer.schedule(new AutoIntegrationTask(), period, period);
    }

    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            log.info("Stopped automatic version import checks");
        }
    }
}
