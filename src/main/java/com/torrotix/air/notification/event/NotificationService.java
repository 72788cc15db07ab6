/*
 * Entry point for notifications. initialize ties the service to an event service and the email
 * spool: registered listeners run on that event service and events sent here go to it. Until then,
 * and after initializeDisabled (mail not configured, or the spooler stopped), there is no email:
 * listeners are only remembered, and events go to the server's event manager so that the other
 * listeners of process events (webhooks) still get them. Callers need not check whether
 * notifications are on.
 */
package com.torrotix.air.notification.event;

import com.torrotix.air.notification.email.spooler.EmailSpoolManager;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.EventListener;
import com.torrotix.air.services.event.EventSender;
import com.torrotix.air.services.event.EventService;
import com.torrotix.ds.subsys.deploy.event.DeployServerEventManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class NotificationService implements EventSender {
    private static final Logger log = Logger.getLogger(NotificationService.class);

    private static volatile NotificationService instance = new NotificationService(null, null);

    /**
     * Makes an enabled service the current one.
     * @param eventService the service that runs the listeners
     * @param spoolManager the email spool the listeners send through
     * @return the new current service
     */
    public static synchronized NotificationService initialize(EventService eventService,
            EmailSpoolManager spoolManager) {
        if (eventService == null) {
            throw new IllegalArgumentException("An event service is required");
        }
        NotificationService old = instance;
        List<EventListener> remembered = new ArrayList<EventListener>();
        if (old != null) {
            synchronized (old) {
                if (old.eventService == null) {
                    remembered.addAll(old.listeners);
                }
            }
            old.unregisterAll();
        }
        NotificationService created = new NotificationService(eventService, spoolManager);
        for (EventListener listener : remembered) {
            created.registerEventListener(listener);
        }
        instance = created;
        return instance;
    }

    /**
     * Makes a disabled service the current one; the listeners of the previous one stop receiving
     * events.
     */
    public static synchronized NotificationService initializeDisabled() {
        NotificationService old = instance;
        if (old != null) {
            old.unregisterAll();
        }
        instance = new NotificationService(null, null);
        return instance;
    }

    public static NotificationService getInstance() {
        return instance;
    }

    private final EventService eventService;
    private final EmailSpoolManager spoolManager;
    private final List<EventListener> listeners = new ArrayList<EventListener>();

    private NotificationService(EventService eventService, EmailSpoolManager spoolManager) {
        this.eventService = eventService;
        this.spoolManager = spoolManager;
    }

    public EmailSpoolManager getSpoolManager() {
        return spoolManager;
    }

    public synchronized void registerEventListener(EventListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener cannot be null");
        }
        listeners.add(listener);
        if (eventService != null) {
            eventService.registerEventListener(listener);
        }
    }

    @Override
    public void sendEvent(Event event) {
        if (event == null) {
            throw new IllegalArgumentException("Event cannot be null");
        }
        if (eventService == null) {
            if (log.isDebugEnabled()) {
                log.debug("Email notifications are disabled; passing " + event + " to the event manager");
            }
            DeployServerEventManager.getInstance().sendEvent(event);
            return;
        }
        eventService.sendEvent(event);
    }

    private synchronized void unregisterAll() {
        if (eventService != null) {
            for (EventListener listener : listeners) {
                eventService.unregisterEventListener(listener);
            }
        }
        listeners.clear();
    }
}
