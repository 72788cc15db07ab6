/*
 * Listens only for the history cleanup event type, with no criteria. Each matching event builds a
 * fresh HistoryCleanupScheduledEvent and runs it on the calling thread, ignoring the event's
 * contents.
 */
package com.torrotix.ds.cleanup;

import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.EventListener;
import com.torrotix.air.services.event.criteria.Criteria;

public class HistoryCleanupEventListener implements EventListener {
    
    @Override
    public Criteria[] getCriteria() {
        return null;
    }
    
    @Override
    public String[] getEventTypes() {
        return new String[] { HistoryCleanupScheduledEvent.EVENT_TYPE };
    }

    @Override
    public void handleEvent(Event event) {
        HistoryCleanupScheduledEvent cleanupEvent = new HistoryCleanupScheduledEvent();
        cleanupEvent.run();
    }
}
