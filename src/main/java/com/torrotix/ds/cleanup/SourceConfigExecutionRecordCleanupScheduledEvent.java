/*
 * Runs the version import record cleanup as a scheduled job and books its next run. run switches
 * to the system user, schedules the next event in its own transaction, then runs
 * SourceConfigExecutionRecordCleanup. The caller's user is restored whatever happens. The nested
 * scheduler fixes the daily event time at 05:00 and passes this class's name and type to the
 * shared scheduler base.
 */
package com.torrotix.ds.cleanup;

import com.torrotix.commons.util.clock.Clock;
import com.torrotix.commons.util.clock.CurrentTimeMillisClock;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.DBOperatorLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.time.LocalTime;

import org.apache.log4j.Logger;

public class SourceConfigExecutionRecordCleanupScheduledEvent implements Runnable {
    private static final Logger log = Logger.getLogger(SourceConfigExecutionRecordCleanupScheduledEvent.class);

    public static final String EVENT_NAME = "Version Import Cleanup";
    public static final String EVENT_TYPE = "VersionImportRecordCleanup";

    protected static class SourceConfigExecRecScheduler extends AbstractCleanupScheduler {
        public SourceConfigExecRecScheduler() {
            this(CurrentTimeMillisClock.INSTANCE, FactoryLookup.getCalendarFactory(), DBOperatorLookup.getDBOperator());
        }

        public SourceConfigExecRecScheduler(Clock clock, CalendarFactory calFact, DBOperator dbOperator) {
            super(clock, calFact, dbOperator, EVENT_NAME, EVENT_TYPE);
        }

        @Override
        protected LocalTime getEventTime() {
            return LocalTime.of(5, 0);
        }
    }

    public static void scheduleNextEvent() {
        // Builds a scheduler with the current-time clock and looked-up factories on every call.
        new SourceConfigExecRecScheduler().scheduleNextEvent();
    }

    private final CleanupScheduler scheduler;

    public SourceConfigExecutionRecordCleanupScheduledEvent() {
        this.scheduler = new SourceConfigExecRecScheduler();
    }

    @Override
    public void run() {
        SecurityUser originalUser = UserLookup.getUser();
        // The system user stays in effect for both the scheduling and the cleanup below.
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            TxManager txman = UDTxManagerLookup.get();
            txman.forceBegin();
            try {
                // The next event is committed before the cleanup starts, so a cleanup failure does
                // not stop future runs.
                scheduler.scheduleNextEvent();
                txman.commit();
            } finally {
                txman.forceEnd();
            }

            SourceConfigExecutionRecordCleanup cleanup = new SourceConfigExecutionRecordCleanup();
            cleanup.run();
            log.info("Version Import Record Cleanup is complete.");
        } catch (RuntimeException e) {
            // Logged here and rethrown, so the caller still sees the failure.
            log.error("Version Import Record Cleanup failed", e);
            throw e;
        } finally {
            UserLookup.setUser(originalUser);
        }
    }
}
