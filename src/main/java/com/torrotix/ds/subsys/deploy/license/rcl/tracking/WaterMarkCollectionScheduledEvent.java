/*
 * Runs once a day to fold the previous day's agent usage samples into high-water marks. Under a
 * forced transaction and a cluster-wide HA lock, it first schedules the next run. For ONLINE and
 * RUNNING_DEPLOYMENTS, it then stores the largest sample between the last two local midnights as
 * an AgentWaterMark. Finally it deletes every sample older than the last midnight.
 * WaterMarkEventListener starts a run on each event of type WaterMark, and scheduleNextEvent
 * creates those events through the cleanup scheduler.
 */
package com.torrotix.ds.subsys.deploy.license.rcl.tracking;

import com.torrotix.air.halock.HALockManager;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.util.clock.Clock;
import com.torrotix.commons.util.clock.CurrentTimeMillisClock;
import com.torrotix.ds.cleanup.AbstractCleanupScheduler;
import com.torrotix.ds.cleanup.CleanupScheduler;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.DBOperatorLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.repl.halock.UDHALockManagerLookup;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;
import com.torrotix.persistence.hibernate.TxManager;

import java.time.LocalTime;
import java.util.Calendar;
import java.util.UUID;

import org.apache.log4j.Logger;

public class WaterMarkCollectionScheduledEvent implements Runnable {

    private static final Logger log = Logger.getLogger(WaterMarkCollectionScheduledEvent.class);

    static final UUID WATER_MARK_SERVICE_LOCK =
            UUIDUtil.fromString("0ab87db1-997c-db04-4404-371912ab09af");
    public static final String EVENT_NAME = "WaterMark";
    public static final String EVENT_TYPE = "WaterMark";

    /**
     * Cleanup scheduler that places the WaterMark event at one second past midnight, so each run
     * falls just after the day boundary it measures.
     */
    private static class WaterMarkCleanupScheduler extends AbstractCleanupScheduler {

        public WaterMarkCleanupScheduler() {
            this(CurrentTimeMillisClock.INSTANCE,
                FactoryLookup.getCalendarFactory(),
                DBOperatorLookup.getDBOperator());
        }

        public WaterMarkCleanupScheduler(Clock clock, CalendarFactory calFact, DBOperator dbOperator) {
            super(clock, calFact, dbOperator, EVENT_NAME, EVENT_TYPE);
        }

        @Override
        protected LocalTime getEventTime() {
            return LocalTime.of(0, 0, 1);
        }
    }

    /**
     * Static entry point that starts the daily cycle; after that, each run reschedules itself from
     * inside the lock.
     */
    public static void scheduleNextEvent() {
        new WaterMarkCleanupScheduler().scheduleNextEvent();
    }

    private final CleanupScheduler scheduler = new WaterMarkCleanupScheduler();

    @Override
    public void run() {
        try {
            TxManager txMan = UDTxManagerLookup.get();
            txMan.forceBegin();
            try {
                getLockAndRun();
                txMan.commit();
            }
            finally {
                txMan.forceEnd();
            }
        }
        catch (Exception e) {
            log.error("Error occurred attempting to create a new watermark entry", e);
        }
    }

    private void getLockAndRun() {
        HALockManager lockManager = UDHALockManagerLookup.get();
        lockManager.createLock(WATER_MARK_SERVICE_LOCK);
        if (lockManager.tryLock(WATER_MARK_SERVICE_LOCK)) {
            try {
                // The next event is queued first and only by the server holding the lock, so a
                // single server schedules it per run.
                scheduler.scheduleNextEvent();
                // The marks must be written before the delete, because deleteOldAgentUsage removes
                // every sample before the last midnight, which includes the window just measured.
                moveUsageIntoWaterMark(WaterMarkType.ONLINE);
                moveUsageIntoWaterMark(WaterMarkType.RUNNING_DEPLOYMENTS);
                deleteOldAgentUsage();
            }
            finally {
                lockManager.unlock(WATER_MARK_SERVICE_LOCK);
            }
        }
        else {
            log.debug("Cannot collect agent usage. Another server may already be collecting this information");
        }
    }

    private void moveUsageIntoWaterMark(WaterMarkType type) {
        // The window bounds are exclusive, so a sample stamped exactly at a midnight belongs to
        // neither day's window.
        AgentUsage record = getAgentUsageFactory().
                getMaxAgentUsageForTypeInTimeWindow(type, getTimeStampForPreviousMidnightOneDayAgo(), getTimeStampForPreviousMidnight());
        // With no sample in the window, a mark of 0 is still stored, so every day gets one mark
        // per type.
        int count = 0;
        if (record != null) {
            count = record.getCount();
        }
        getAgentUsageFactory().createAgentWaterMark(type, getTimeStampForPreviousMidnightOneDayAgo(), getTimeStampForPreviousMidnight(), count);
    }

    private void deleteOldAgentUsage() {
        if (log.isDebugEnabled()) {
            log.debug("removing all agent usage before: " + getTimeStampForPreviousMidnight());
        }
        getAgentUsageFactory().deleteAgentUsageBeforeTime(getTimeStampForPreviousMidnight());
    }

    private Long getTimeStampForPreviousMidnight() {
        return getTimeStampForMidnight(0);
    }

    private Long getTimeStampForPreviousMidnightOneDayAgo() {
        return getTimeStampForMidnight(1);
    }

    /**
     * Truncates the current local time to midnight, then steps back daysAgo calendar days. For
     * example, a run at 00:00:01 on day D gives D 00:00 for daysAgo 0 and D-1 00:00 for daysAgo 1,
     * which is the day that just ended.
     */
    private Long getTimeStampForMidnight(int daysAgo) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.add(Calendar.DATE, 0-daysAgo);
        return cal.getTimeInMillis();
    }

    private AgentUsageFactory getAgentUsageFactory() {
        return FactoryLookup.getAgentUsageFactory();
    }
}
