/*
 * Reacts to the CleanupAuditLogs event type by building a CleanupAuditLogsScheduledEvent with
 * default lookups and running it on the handling thread.
 */
package com.torrotix.ds.cleanup;

import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.EventListener;
import com.torrotix.air.services.event.criteria.Criteria;

import org.apache.log4j.Logger;

public class CleanupAuditLogsEventListener implements EventListener {

    private static final Logger log = Logger.getLogger(CleanupAuditLogsEventListener.class);

    public CleanupAuditLogsEventListener() {
        super();
    }

    public Criteria[] getCriteria() {
        return null;
    }

    public String[] getEventTypes() {
        return new String[] { CleanupAuditLogsScheduledEvent.EVENT_TYPE };
    }

    public void handleEvent(Event event) {
        log.info("Handling Cleanup Rest Call Log event");

        // A fresh instance per event, so no state carries between runs.
        CleanupAuditLogsScheduledEvent cleanupEvent = new CleanupAuditLogsScheduledEvent();
        cleanupEvent.run();
    }

}
