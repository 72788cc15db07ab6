/*
 * Runs the artifact cleanup event: it schedules the next occurrence, then loads every component
 * and application plus the snapshot-cleanup switch in one transaction as the system user. After
 * that transaction ends it takes a cluster-wide HA lock and, holding it, runs snapshot cleanup per
 * application and artifact cleanup per component. Scheduling happens before the lock is tried, so
 * the next run is requested even when another holder makes this run skip. The system user is set
 * and cleared around each phase, and never stays set after run returns.
 */
package com.torrotix.ds.cleanup;

import com.torrotix.air.halock.HALockManager;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.util.clock.Clock;
import com.torrotix.commons.util.clock.CurrentTimeMillisClock;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.DBOperatorLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.repl.halock.UDHALockManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;

import java.time.LocalTime;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import org.apache.log4j.Logger;

/**
 * Maintenance task that runs snapshot cleanup for every application (when enabled)
 * and artifact cleanup for every component.
 */
public class ArtifactCleanupScheduledEvent implements Runnable {

    private static final Logger log = Logger.getLogger(ArtifactCleanupScheduledEvent.class);

    /**
     * Fixed lock id, so every instance that runs this event contends for the same lock and at most
     * one cleanup proceeds at a time.
     */
    public static final UUID ARTIFACT_CLEANUP_LOCK = UUIDUtil.fromString("b08e4edf-9ebc-4f1e-915d-b68f9c79e9d2");

    public static final String EVENT_NAME = "Cleanup";
    public static final String EVENT_TYPE = "Cleanup";

    private final CleanupScheduler scheduler;
    private final ApplicationFactory appFact;
    private final ComponentFactory compFact;

    /**
     * Scheduler whose event time is the configured artifact cleanup hour at minute zero; name,
     * type and date arithmetic come from AbstractCleanupScheduler.
     */
    protected static class ArtifactCleanupScheduler extends AbstractCleanupScheduler {

        private final Supplier<SystemConfiguration> sysConfig;

        public ArtifactCleanupScheduler() {
            // Default wiring uses the wall clock and the global calendar factory and DB operator.
            // The configuration supplier is read on every call, not captured once.
            this(CurrentTimeMillisClock.INSTANCE,
                    FactoryLookup.getCalendarFactory(),
                    DBOperatorLookup.getDBOperator(),
                    SystemConfiguration::getInstance
                );
        }

        public ArtifactCleanupScheduler(Clock clock,
                CalendarFactory calFact,
                DBOperator dbOperator,
                Supplier<SystemConfiguration> sysConfig) {
            super(clock, calFact, dbOperator, EVENT_NAME, EVENT_TYPE);
            this.sysConfig = Objects.requireNonNull(sysConfig);
        }

        @Override
        protected LocalTime getEventTime() {
            // Read at each scheduling, so a changed hour takes effect the next time an event is
            // scheduled; for example hour 2 gives 02:00.
            int cleanupHourOfDay = this.sysConfig.get().getArtifactCleanupHourOfDay();
            return localTime(cleanupHourOfDay, 0);
        }
    }

    /**
     * Static entry that schedules the next occurrence with default lookups and no cleanup run.
     */
    public static void scheduleNextEvent() {
        new ArtifactCleanupScheduler().scheduleNextEvent();
    }

    public ArtifactCleanupScheduledEvent() {
        this(new ArtifactCleanupScheduler());
    }

    public ArtifactCleanupScheduledEvent(CleanupScheduler scheduler) {
        this(scheduler, FactoryLookup.getApplicationFactory(), FactoryLookup.getComponentFactory());
    }

    /**
     * @param scheduler Object to schedule the next event
     * @param appFact Application Factory
     * @param compFact Component Factory
     */
    ArtifactCleanupScheduledEvent(CleanupScheduler scheduler, ApplicationFactory appFact, ComponentFactory compFact) {
        // All collaborators are required; null fails here rather than later inside run.
        this.scheduler = Objects.requireNonNull(scheduler);
        this.appFact = Objects.requireNonNull(appFact);
        this.compFact = Objects.requireNonNull(compFact);
    }

    public void run() {
        TxManager txman = UDTxManagerLookup.get();
        List<Component> allComponents;
        List<Application> allApplications;
        boolean doSnapshotCleanup;
        txman.forceBegin();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                scheduler.scheduleNextEvent();

                allComponents = getComponentFactory().getAllComponents(true);
                allApplications = getApplicationFactory().getAllApplications();
                // Decided once before cleanup starts; a days-to-keep value of 0 or less turns
                // snapshot cleanup off for this whole run.
                doSnapshotCleanup = SystemConfiguration.getInstance().getSnapshotCleanupDaysToKeep() > 0;

                txman.commit();

            } finally {
                UserLookup.setUser(null);
            }
        } finally {
            txman.forceEnd();
        }

        // The lock is created before the attempt so tryLock has an entry to act on; tryLock does
        // not wait.
        HALockManager lockMan = UDHALockManagerLookup.get();
        lockMan.createLock(ARTIFACT_CLEANUP_LOCK);
        if (lockMan.tryLock(ARTIFACT_CLEANUP_LOCK)) {
            try {
                cleanup(allComponents, allApplications, doSnapshotCleanup);
            }
            finally {
                // Released in finally so a failing cleanup does not keep other runs locked out.
                lockMan.unlock(ARTIFACT_CLEANUP_LOCK);
            }
        }
        else {
            // On a busy lock the loaded lists are dropped and nothing is cleaned until the next
            // scheduled run.
            log.error("Cannot run artifact cleanup. Cleanup may already be in progress.");
        }
    }

    private void cleanup(List<Component> allComponents, List<Application> allApplications,
            boolean doSnapshotCleanup) {
        TxManager txman = UDTxManagerLookup.get();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            // All snapshot cleanups finish before any artifact cleanup begins; neither runs inside
            // a transaction opened here.
            if (doSnapshotCleanup) {
                for (Application application : allApplications) {
                    if (log.isTraceEnabled()) {
                        log.trace("beginning snapshot cleanup for application: " + application.getName());
                    }
                    createNewSnapshotCleanup(application).run();
                }
            }
            else {
                log.info("Snapshot cleanup is disabled. Skipping...");
            }

            for (Component component : allComponents) {
                // The components were loaded in a transaction that has already ended, so each is
                // fetched again by id in its own short transaction before cleanup uses it.
                txman.forceBegin();
                try {
                    // refresh component
                    component = getComponentFactory().getComponentForId(component.getId());
                    txman.commit();
                } finally {
                    txman.forceEnd();
                }
                // There is no catch here, so an exception from one component stops the loop and
                // the remaining components are not cleaned in this run.
                createNewArtifactCleanup(component).run();
            }
        }
        finally {
            UserLookup.setUser(null);
        }
    }

    /**
     * Protected creation hooks let a subclass supply its own cleanup objects while keeping the
     * loop and locking unchanged.
     */
    protected ArtifactCleanup createNewArtifactCleanup(Component comp) {
        return new ArtifactCleanup(comp);
    }

    protected SnapshotCleanup createNewSnapshotCleanup(Application app) {
        return new SnapshotCleanup(app);
    }

    private ComponentFactory getComponentFactory() {
        return this.compFact;
    }

    private ApplicationFactory getApplicationFactory() {
        return this.appFact;
    }
}
