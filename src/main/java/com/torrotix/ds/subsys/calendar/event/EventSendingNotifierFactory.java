/*
 * Creates an EventSendingNotifier for each entry id and type, built with the default collaborators
 * from its nested Factory.
 */
package com.torrotix.ds.subsys.calendar.event;

import com.torrotix.ds.subsys.calendar.service.CalendarEntryNotifierBase;
import com.torrotix.ds.subsys.calendar.service.CalendarEntryNotifierFactory;

import java.util.UUID;

public class EventSendingNotifierFactory extends CalendarEntryNotifierFactory {
    @Override
    public CalendarEntryNotifierBase createNotifier(UUID entryId, CalendarEntryNotifierBase.NotifierType type) {
        return new EventSendingNotifier(entryId, type);
    }
}
