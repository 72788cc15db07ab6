/*
 * Subscribes to WaterMark events and, for each one, runs a new WaterMarkCollectionScheduledEvent
 * on the calling thread; that run does the daily water-mark work and schedules the next event.
 */
package com.torrotix.ds.subsys.deploy.license.rcl.tracking;

import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.EventListener;
import com.torrotix.air.services.event.criteria.Criteria;

import org.apache.log4j.Logger;

public class WaterMarkEventListener implements EventListener {

    private static final Logger log = Logger.getLogger(WaterMarkEventListener.class);

    @Override
    public Criteria[] getCriteria() {
        return null;
    }

    @Override
    public String[] getEventTypes() {
        return new String[] {WaterMarkCollectionScheduledEvent.EVENT_TYPE};
    }

    @Override
    public void handleEvent(Event arg0) {
        log.trace("Handling WaterMark collection event");
        // run catches and logs its own exceptions, so none reach the event service.
        WaterMarkCollectionScheduledEvent cleanupEvent = new WaterMarkCollectionScheduledEvent();
        cleanupEvent.run();
    }

}
