/*
 * The server's one entry point for events. Event services (synchronous or asynchronous) are
 * registered at start and started on registration; every event sent here is handed to each
 * registered service in registration order, and each service passes it to its matching
 * listeners. shutdownServices stops and forgets all of them, after which events are dropped.
 */
package com.torrotix.ds.subsys.deploy.event;

import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.EventSender;
import com.torrotix.air.services.event.EventService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public class DeployServerEventManager implements EventSender {

    private static final Logger log = Logger.getLogger(DeployServerEventManager.class);

    private static final DeployServerEventManager instance = new DeployServerEventManager();

    public static DeployServerEventManager getInstance() {
        return instance;
    }

    private final List<EventService> services = new CopyOnWriteArrayList<EventService>();

    private DeployServerEventManager() {
    }

    /**
     * Add the service and start it. Registering the same service twice has no further effect.
     */
    public void registerService(EventService service) {
        if (service == null) {
            throw new IllegalArgumentException("Event service cannot be null");
        }
        if (!services.contains(service)) {
            service.start();
            services.add(service);
        }
    }

    public List<EventService> getServices() {
        return new ArrayList<EventService>(services);
    }

    @Override
    public void sendEvent(Event event) {
        if (event == null) {
            throw new IllegalArgumentException("Event cannot be null");
        }
        if (services.isEmpty()) {
            log.warn("No event service registered; dropping " + event);
            return;
        }
        for (EventService service : services) {
            service.sendEvent(event);
        }
    }

    /**
     * Shut every registered service down and forget them. A failure of one service is logged and
     * does not keep the others running.
     */
    public void shutdownServices() {
        List<EventService> toStop = new ArrayList<EventService>(services);
        services.clear();
        for (EventService service : toStop) {
            try {
                service.shutdown();
            }
            catch (RuntimeException e) {
                log.error("Failed to shut down event service " + service.getClass().getName(), e);
            }
        }
    }
}
