/*
 * Reacts to events of type Cleanup by building a new ArtifactCleanupScheduledEvent for each
 * handled event and running it before handleEvent returns.
 */
package com.torrotix.ds.cleanup;

import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.EventListener;
import com.torrotix.air.services.event.criteria.Criteria;

import org.apache.log4j.Logger;

public class ArtifactCleanupEventListener
    implements EventListener {

    private static final Logger log = Logger.getLogger(ArtifactCleanupEventListener.class);

    @Override
    public Criteria[] getCriteria() {
        return null;
    }

    @Override
    public String[] getEventTypes() {
        return new String[] { "Cleanup" };
    }

    @Override
    public void handleEvent(Event event) {
        log.info("Handling ArtifactCleanup event");
        ArtifactCleanupScheduledEvent cleanupEvent = new ArtifactCleanupScheduledEvent();
        cleanupEvent.run();
    }
}
