/*
 * Keeps the registered listeners and works out which of them receive an event: those naming the
 * event's type (or no type) whose criteria all match. Subclasses decide on which thread the
 * listeners run. A failing listener is logged and does not stop the others.
 */
package com.torrotix.air.services.event;

import com.torrotix.air.services.event.criteria.Criteria;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public abstract class EventService implements EventSender {
    private static final Logger log = Logger.getLogger(EventService.class);

    private final List<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();

    public void registerEventListener(EventListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener cannot be null");
        }
        listeners.add(listener);
    }

    public boolean unregisterEventListener(EventListener listener) {
        return listeners.remove(listener);
    }

    /**
     * Starts delivery; events sent earlier are delivered from now on.
     */
    public abstract void start();

    /**
     * Stops delivery; events not yet delivered are dropped.
     */
    public abstract void shutdown();

    /**
     * @return the listeners that receive the event, in registration order
     */
    protected List<EventListener> getMatchingListeners(Event event) {
        List<EventListener> result = new ArrayList<EventListener>();
        String type = event.getType();
        for (EventListener listener : listeners) {
            if (matchesType(listener, type) && matchesCriteria(listener, event)) {
                result.add(listener);
            }
        }
        return result;
    }

    /**
     * Runs every matching listener on the current thread.
     */
    protected void dispatch(Event event) {
        for (EventListener listener : getMatchingListeners(event)) {
            try {
                listener.handleEvent(event);
            }
            catch (Throwable t) {
                log.error("Event listener " + listener.getClass().getName() + " failed on " + event, t);
            }
        }
    }

    private static boolean matchesType(EventListener listener, String type) {
        String[] types = listener.getEventTypes();
        if (types == null || types.length == 0) {
            return true;
        }
        for (String candidate : types) {
            if (candidate != null && candidate.equals(type)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesCriteria(EventListener listener, Event event) {
        Criteria[] criteria = listener.getCriteria();
        if (criteria != null) {
            for (Criteria criterion : criteria) {
                if (criterion != null && !criterion.matches(event)) {
                    return false;
                }
            }
        }
        return true;
    }
}
