/*
 * Receives the events of the types it names that also meet all of its criteria.
 */
package com.torrotix.air.services.event;

import com.torrotix.air.services.event.criteria.Criteria;

public interface EventListener {

    /**
     * @return the criteria an event must all meet; null or empty for none
     */
    Criteria[] getCriteria();

    /**
     * @return the event types to receive; null or empty for every type
     */
    String[] getEventTypes();

    /**
     * Handles one event. Exceptions are logged by the service and do not reach the sender.
     */
    void handleEvent(Event event);
}
