/*
 * Holds an entry's id and its scheduled time in epoch milliseconds, built by CalendarFactory's HQL
 * constructor projections.
 */
package com.torrotix.ds.subsys.calendar.entity;

import java.util.UUID;

public class EventScheduleInfo {
    private final UUID entryId;

    private final long scheduledDate;

    public EventScheduleInfo(UUID entryId, long scheduledDate) {
        this.entryId = entryId;
        this.scheduledDate = scheduledDate;
    }

    public UUID getEntryId() {
        return entryId;
    }

    public long getScheduledDate() {
        return scheduledDate;
    }
}
