/*
 * Queues events and delivers them to the matching listeners on a pool of daemon threads, so
 * sendEvent returns at once. Events sent before start wait in the queue. Each listener call of an
 * event runs as its own task, so a slow listener holds up only its own work.
 */
package com.torrotix.air.services.event;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * State moves one way: not started, then started, then shut down. The flags, the executor and the
 * pending list are guarded by this object's monitor.
 */
public class AsynchronousEventService extends EventService {
    private static final Logger log = Logger.getLogger(AsynchronousEventService.class);

    /**
     * The pool size is read once, when the class loads, from a system property, and defaults to 4
     * when the property is unset or not an integer.
     */
    private static final int DEFAULT_THREADS =
            Integer.getInteger("com.torrotix.air.services.event.threads", 4);

    private final int threadCount;
    private final List<Event> pending = new ArrayList<Event>();
    private ExecutorService executor;
    private boolean started = false;
    private boolean shutdown = false;

    public AsynchronousEventService() {
        this(DEFAULT_THREADS);
    }

    public AsynchronousEventService(int threadCount) {
        if (threadCount < 1) {
            throw new IllegalArgumentException("At least one thread is needed");
        }
        this.threadCount = threadCount;
    }

    @Override
    public void sendEvent(Event event) {
        if (event == null) {
            throw new IllegalArgumentException("Event cannot be null");
        }
        synchronized (this) {
            if (shutdown) {
                log.warn("Event service is shut down; dropping " + event);
                return;
            }
            if (!started) {
                pending.add(event);
                return;
            }
            // Submitting while holding the lock matters because shutdown sets its flag under the
            // same lock before stopping the pool. As a result, no submit can reach a stopped
            // executor.
            submit(event);
        }
    }

    @Override
    public synchronized void start() {
        // A second start is ignored, and a start after shutdown does nothing, so no pool is ever
        // created once the service is shut down.
        if (started || shutdown) {
            return;
        }
        final AtomicInteger counter = new AtomicInteger();
        ThreadFactory factory = r -> {
            Thread t = new Thread(r, "EventService-" + counter.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
        executor = Executors.newFixedThreadPool(threadCount, factory);
        started = true;
        // Queued events are submitted in the order they were sent. This runs while holding the
        // lock, so no later sendEvent can submit ahead of them.
        for (Event event : pending) {
            submit(event);
        }
        pending.clear();
    }

    @Override
    public void shutdown() {
        ExecutorService toStop;
        synchronized (this) {
            shutdown = true;
            // Events still waiting for start are dropped, not delivered.
            pending.clear();
            toStop = executor;
        }
        if (toStop != null) {
            toStop.shutdown();
            try {
                // Running listener tasks get 10 seconds to finish, after which shutdownNow
                // interrupts them. The wait happens outside the lock, so sendEvent callers are not
                // blocked meanwhile.
                if (!toStop.awaitTermination(10, TimeUnit.SECONDS)) {
                    toStop.shutdownNow();
                }
            }
            catch (InterruptedException e) {
                toStop.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }

    private void submit(Event event) {
        // Each matching listener gets its own task. A listener's exception is logged and affects
        // neither the other listeners nor the pool thread.
        for (EventListener listener : getMatchingListeners(event)) {
            executor.execute(() -> {
                try {
                    listener.handleEvent(event);
                }
                catch (Throwable t) {
                    log.error("Event listener " + listener.getClass().getName() + " failed on " + event, t);
                }
            });
        }
    }
}
