/*
 * Delivers each event to the matching listeners on the sender's thread before sendEvent returns.
 */
package com.torrotix.air.services.event;

import org.apache.log4j.Logger;

/**
 * Start and shutdown only flip a volatile flag; while it is set, sendEvent logs and drops each
 * event rather than holding it.
 */
public class SynchronousEventService extends EventService {
    private static final Logger log = Logger.getLogger(SynchronousEventService.class);

    /**
     * Starts false, so events are delivered even if start is never called.
     */
    private volatile boolean shutdown = false;

    @Override
    public void sendEvent(Event event) {
        // Checked before the flag, so a null event fails even when shut down.
        if (event == null) {
            throw new IllegalArgumentException("Event cannot be null");
        }
        if (shutdown) {
            log.warn("Event service is shut down; dropping " + event);
            return;
        }
        dispatch(event);
    }

    @Override
    public void start() {
        shutdown = false;
    }

    @Override
    public void shutdown() {
        shutdown = true;
    }
}
