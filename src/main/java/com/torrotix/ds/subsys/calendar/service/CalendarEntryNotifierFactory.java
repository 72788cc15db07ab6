/*
 * Creates the task that the notification service schedules for a due calendar entry.
 */
package com.torrotix.ds.subsys.calendar.service;

import java.util.UUID;

public abstract class CalendarEntryNotifierFactory {

    /**
     * @param entryId id of the calendar entry or recurring entry
     * @param type which kind of entry the id names
     * @return a task that fires the entry when run
     */
    public abstract CalendarEntryNotifierBase createNotifier(UUID entryId,
            CalendarEntryNotifierBase.NotifierType type);
}
