/*
 * Schedules the daily history cleanup and, when the event fires, queues the cleanup pass itself.
 * The static scheduleNextEvent first creates the history and workflow trace cleanup locks, then
 * schedules the event. Each run() schedules the next occurrence and hands a new HistoryCleanup to
 * the transaction manager's post-commit queue inside one transaction, acting as the system user.
 * HistoryCleanupScheduler takes the event time from configuration.
 */
package com.torrotix.ds.cleanup;

import com.torrotix.air.halock.HALockManager;
import com.torrotix.commons.util.clock.Clock;
import com.torrotix.commons.util.clock.CurrentTimeMillisClock;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.DBOperatorLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.repl.halock.UDHALockManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.time.LocalTime;
import java.util.Objects;
import java.util.function.Supplier;

public class HistoryCleanupScheduledEvent implements Runnable {

    public static final String EVENT_NAME = "History Cleanup";
    
    public static final String EVENT_TYPE = "HistoryCleanup";

    /**
     * Reads the hour and minute from configuration through the supplier on every getEventTime
     * call, so changes apply at the next scheduling.
     */
    protected static class HistoryCleanupScheduler extends AbstractCleanupScheduler {
        private final Supplier<SystemConfiguration> sysConfig;

        public HistoryCleanupScheduler() {
            this(CurrentTimeMillisClock.INSTANCE,
                    FactoryLookup.getCalendarFactory(),
                    DBOperatorLookup.getDBOperator(),
                    SystemConfiguration::getInstance);
        }

        public HistoryCleanupScheduler(Clock clock,
                CalendarFactory calFact,
                DBOperator dbOperator,
                Supplier<SystemConfiguration> sysConfig) {
            
            super(clock, calFact, dbOperator, EVENT_NAME, EVENT_TYPE);
            this.sysConfig = Objects.requireNonNull(sysConfig);
        }
        
        @Override
        protected LocalTime getEventTime() {
            int cleanupHourOfDay = sysConfig.get().getHistoryCleanupHourOfDay();
            int cleanupMinutesOfHour = sysConfig.get().getHistoryCleanupMinutesOfHour();
            return localTime(cleanupHourOfDay, cleanupMinutesOfHour);
        }
    }

    public static void scheduleNextEvent() {
        HALockManager lockMan = UDHALockManagerLookup.get();
        lockMan.createLock(ServerConstants.HISTORY_CLEANUP_LOCK);
        lockMan.createLock(ServerConstants.WORKFLOW_TRACE_CLEANUP_LOCK);
        
        new HistoryCleanupScheduler().scheduleNextEvent();
    }

    
    
    private final CleanupScheduler scheduler = new HistoryCleanupScheduler();
    
    
    @Override
    public void run() {
        TxManager txman = UDTxManagerLookup.get();
        
        txman.begin();
        try {
            // The caller's user is saved and restored in the finally, so the system user applies
            // only to scheduling and queueing.
            SecurityUser originalUser = UserLookup.getUser();
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                scheduler.scheduleNextEvent();
                // Built here, so its deadline counts from this moment, not from when the queued
                // work starts.
                txman.queuePostCommitWork(new HistoryCleanup());
                // Commit comes after both steps, so the next event and the queued cleanup are
                // committed together.
                txman.commit();
            }
            finally {
                UserLookup.setUser(originalUser);
            }
        }
        finally {
            txman.end();
        }
    }
}
