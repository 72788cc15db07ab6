/*
 * Accepts events for delivery to listeners.
 */
package com.torrotix.air.services.event;

public interface EventSender {

    void sendEvent(Event event);
}
