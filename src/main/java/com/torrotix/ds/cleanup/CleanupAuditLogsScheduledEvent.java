/*
 * Deletes old REST call log entries and, when audit log cleanup is enabled, old audit entries,
 * each in its own committed transaction. A finally block then schedules the next occurrence in a
 * third transaction, so the schedule continues even when a deletion throws. The event time comes
 * from the configured audit cleanup hour and minute.
 */
package com.torrotix.ds.cleanup;

import com.torrotix.commons.util.clock.Clock;
import com.torrotix.commons.util.clock.CurrentTimeMillisClock;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.DBOperatorLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.audit.AuditFactory;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;

import java.time.LocalTime;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * Scheduled event that deletes old REST call log entries and, when audit log cleanup
 * is enabled, old audit entries.
 */
public class CleanupAuditLogsScheduledEvent implements Runnable {

    /**
     * The name differs from the type; the listener matches only on EVENT_TYPE.
     */
    public static final String EVENT_NAME = "CleanupRestCallLog";
    public static final String EVENT_TYPE = "CleanupAuditLogs";

    private final CleanupScheduler scheduler;
    private final AuditFactory auditFactory;
    private final Supplier<SystemConfiguration> sysConf;

    private static class AuditLogCleanupScheduler extends AbstractCleanupScheduler {

        private final Supplier<SystemConfiguration> sysConfig;

        public AuditLogCleanupScheduler() {
            this(CurrentTimeMillisClock.INSTANCE,
                    FactoryLookup.getCalendarFactory(),
                    DBOperatorLookup.getDBOperator(),
                    SystemConfiguration::getInstance
                );
        }

        public AuditLogCleanupScheduler(Clock clock,
                CalendarFactory calFact,
                DBOperator dbOperator,
                Supplier<SystemConfiguration> sysConfig) {
            super(clock, calFact, dbOperator, EVENT_NAME, EVENT_TYPE);
            this.sysConfig = Objects.requireNonNull(sysConfig);
        }

        @Override
        protected LocalTime getEventTime() {
            // The configuration is fetched separately for hour and minute; for example hour 3 and
            // minute 30 give 03:30.
            int cleanupHour = this.sysConfig.get().getAuditLogCleanupHour();
            int cleanupMinute = this.sysConfig.get().getAuditLogCleanupMinute();
            return localTime(cleanupHour, cleanupMinute);
        }
    }

    public static void scheduleNextEvent() {
        new AuditLogCleanupScheduler().scheduleNextEvent();
    }

    public CleanupAuditLogsScheduledEvent() {
        // Default wiring reads SystemConfiguration afresh on each get, so the enable flag is
        // checked at run time.
        this(new AuditLogCleanupScheduler(), FactoryLookup.getAuditFactory(), SystemConfiguration::getInstance);
    }

    /**
     * @param scheduler Object to schedule the next event
     * @param auditFactory Audit Factory
     * @param sysConf Object to acquire system configuration properties
     */
    public CleanupAuditLogsScheduledEvent(CleanupScheduler scheduler,
            AuditFactory auditFactory,
            Supplier<SystemConfiguration> sysConf) {
        this.scheduler = Objects.requireNonNull(scheduler);
        this.auditFactory = Objects.requireNonNull(auditFactory);
        this.sysConf = Objects.requireNonNull(sysConf);
    }

    public void run() {
        TxManager txman = UDTxManagerLookup.get();
        try {
            try {
                // Separate transactions mean the REST call log deletion is already committed if
                // the later audit deletion fails.
                txman.forceBegin();
                try {
                    // Set inside the first block but cleared only in the outermost finally, so the
                    // system user stays in place for audit deletion and scheduling too.
                    UserLookup.setUser(UserLookup.getSystemUser());

                    getAuditFactory().deleteOldRestCallLogEntries();
                    txman.commit();
                }
                finally {
                    txman.forceEnd();
                }

                if (sysConf.get().isAuditLogCleanupEnabled()) {

                    txman.forceBegin();
                    try {
                        getAuditFactory().deleteOldAuditEntries();
                        txman.commit();
                    }
                    finally {
                        txman.forceEnd();
                    }
                }

            }
            finally {
                // so that the next event is scheduled no matter what
                txman.forceBegin();
                try {
                    // If this throws while a deletion exception is in flight, this exception
                    // replaces the earlier one.
                    scheduler.scheduleNextEvent();
                    txman.commit();
                }
                finally {
                    txman.forceEnd();
                }
            }
        }
        finally {
            UserLookup.setUser(null);
        }
    }

    private AuditFactory getAuditFactory() {
        return this.auditFactory;
    }

}
