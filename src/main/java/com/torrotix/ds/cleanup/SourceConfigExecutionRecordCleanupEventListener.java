/*
 * Runs the version import cleanup when an event of its type arrives. It subscribes only to
 * SourceConfigExecutionRecordCleanupScheduledEvent.EVENT_TYPE and sets no criteria. On each event
 * it builds a fresh scheduled-event runner and runs it on the calling thread, ignoring the event's
 * contents.
 */
package com.torrotix.ds.cleanup;

import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.EventListener;
import com.torrotix.air.services.event.criteria.Criteria;

import org.apache.log4j.Logger;

public class SourceConfigExecutionRecordCleanupEventListener implements EventListener {
    private static final Logger log = Logger.getLogger(SourceConfigExecutionRecordCleanupEventListener.class);

    @Override
    public Criteria[] getCriteria() {
        return null;
    }

    @Override
    public String[] getEventTypes() {
        return new String[] { SourceConfigExecutionRecordCleanupScheduledEvent.EVENT_TYPE };
    }

    @Override
    public void handleEvent(Event event) {
        log.info("Handling Cleanup event");
        SourceConfigExecutionRecordCleanupScheduledEvent cleanupEvent = new SourceConfigExecutionRecordCleanupScheduledEvent();
        cleanupEvent.run();
    }
}
