/*
 * Keeps exactly one pending calendar entry for a daily cleanup on the system calendar.
 * scheduleNextEvent hands scheduleNextEvent0 to the database operator and waits for it. That
 * method works out the next occurrence of the subclass's event time and scans the system
 * calendar's unfired entries that carry this scheduler's entry name. It keeps the first entry
 * whose JSON event data has a matching event_type_name and the exact target date, and fires every
 * other matching one. It creates a new entry only when none was kept. Subclasses supply the time
 * of day and can build it with localTime, which clamps out-of-range values.
 */
package com.torrotix.ds.cleanup;

import com.torrotix.commons.util.clock.Clock;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.subsys.calendar.CalendarException;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntry;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntryOnBlackoutException;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;

import java.time.LocalTime;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public abstract class AbstractCleanupScheduler
    implements CleanupScheduler {

    private static final Logger log =
        Logger.getLogger(AbstractCleanupScheduler.class);

    private final Clock clock;
    private final CalendarFactory calFact;
    private final DBOperator dbOperator;
    private final String eventName;
    private final String eventType;


    public AbstractCleanupScheduler(Clock clock, CalendarFactory calFact,
        DBOperator dbOperator, String eventName, String eventType) {

        this.clock = Objects.requireNonNull(clock);
        this.calFact = Objects.requireNonNull(calFact);
        this.dbOperator = Objects.requireNonNull(dbOperator);
        this.eventName = Objects.requireNonNull(eventName);
        this.eventType = Objects.requireNonNull(eventType);
    }

    protected String getEventName() {
        return eventName;
    }

    protected String getEventType() {
        return eventType;
    }

    protected abstract LocalTime getEventTime();

    @Override
    public void scheduleNextEvent() {
        // Runs scheduleNextEvent0 through dbOperator and blocks until it finishes; the tx argument
        // is not used by the lambda.
        dbOperator.run(null, tx ->
            scheduleNextEvent0()
            ).awaitUninterruptibly();
    }

    protected void scheduleNextEvent0() {
        LocalTime time = getEventTime();

        // Set the time to the next day if <time> has already passed today (or
        // now). Use the calendar to do the clamping because we're dealing with
        // days and doing it ourselves would be really ugly.

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(clock.nowMillis());
        // Milliseconds are zeroed so the computed Date can match an existing entry's scheduled
        // date with equals.
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, time.getSecond());
        cal.set(Calendar.MINUTE, time.getMinute());
        cal.set(Calendar.HOUR_OF_DAY, time.getHour());

        // Example: event time 02:00:00 and now 14:30 give today 02:00, which is earlier, so one
        // day is added and the target becomes tomorrow 02:00; a target exactly equal to now stays
        // today.
        if (cal.getTimeInMillis() < clock.nowMillis()) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }

        Date nextCleaupDate = cal.getTime();
        com.torrotix.ds.subsys.calendar.entity.Calendar sysCal = calFact.getSystemCalendar();
        CalendarEntry nextCleanupEntry = null;

        Collection<CalendarEntry> unfiredEntries =
            calFact.getUnfiredEntriesForCalendarByEntryName(sysCal, getEventName());

        for (CalendarEntry entry : unfiredEntries) {
            try {
                // Entries whose event data is not JSON or lacks event_type_name throw
                // JSONException and are skipped untouched, as are entries whose fire throws
                // CalendarException.
                JSONObject eventDataObj = new JSONObject(entry.getEventData());
                String type = eventDataObj.getString("event_type_name");

                if (getEventType().equals(type)) {
                    // Only the first matching entry on the exact target date is kept; later
                    // duplicates on that date, and matching entries for any other date, are fired
                    // instead of kept.
                    if (nextCleanupEntry == null
                        && nextCleaupDate.equals(entry.getScheduledDate()))
                    {
                        // Only keeping one for the day in case something went really bad and
                        // created multiple
                        nextCleanupEntry = entry;
                    }
                    else {
                        entry.fire();
                    }
                }
            }
            catch (CalendarException | JSONException e) {
                // do nothing. not matching cleanup
            }
        }

        // A new entry is created only when nothing was kept, so repeated calls for the same target
        // date do not add duplicates.
        if (nextCleanupEntry == null) {
            log.info("Scheduling next " + getEventType() + " cleanup for " + nextCleaupDate);

            JSONObject entryData = new JSONObject();

            try {
                // The event data holds only event_type_name, which is exactly what the scan above
                // matches on.
                entryData.put("event_type_name", getEventType());
            }
            catch (JSONException e) {
            }

            try {
                calFact.createEntry(getEventName(), nextCleaupDate, entryData.toString(), sysCal);
            }
            catch (CalendarEntryOnBlackoutException e) {
                log.error("Found BlackoutEntry on System Calendar! Couldn't schedule next cleanup", e);
            }
        }
        else if (log.isDebugEnabled()) {
            log.debug("Found existing " + getEventType() + " cleanup scheduled for " + nextCleaupDate);
        }
    }

    protected LocalTime localTime(int hour, int min) {
        // Example: localTime(25, -3) clamps to 23:00, so out-of-range settings never reach
        // LocalTime.of as invalid values.
        return LocalTime.of(clamp(hour, 0, 23), clamp(min, 0, 59));
    }

    /**
     * Clamp the value <value> between <min> and <max>.
     *
     * @param value The value which needs to be clamped between <min> and <max>
     * @param min The lowest value output
     * @param max The largest value output
     * @return The value <value> clamped between <min> and <max>
     */
    protected int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
