/*
 * Server-wide pool for periodic background work, registered in the ServiceRegistry by the server
 * at start. Its threads are daemons named "scheduler-N". A task that throws is logged and keeps
 * its schedule, unlike a bare ScheduledExecutorService, which cancels a failing recurring task.
 */
package com.torrotix.ds.scheduler;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class SchedulerService {

    private static final Logger log = Logger.getLogger(SchedulerService.class);

    private final ScheduledExecutorService executor;

    public SchedulerService(int threads) {
        if (threads < 1) {
            throw new IllegalArgumentException("The scheduler needs at least one thread: " + threads);
        }
        final AtomicInteger counter = new AtomicInteger();
        ThreadFactory factory = r -> {
            Thread thread = new Thread(r, "scheduler-" + counter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
        ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(threads, factory);
        pool.setRemoveOnCancelPolicy(true);
        pool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        pool.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        this.executor = pool;
    }

    /**
     * Run the task after the delay and then every interval, measured from the start of one run to
     * the start of the next.
     */
    public ScheduledFuture<?> scheduleRecurring(Runnable task, long delay, long interval, TimeUnit unit) {
        return executor.scheduleAtFixedRate(guard(task), delay, interval, unit);
    }

    /**
     * Run the task once after the delay.
     */
    public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
        return executor.schedule(guard(task), delay, unit);
    }

    public boolean isShutdown() {
        return executor.isShutdown();
    }

    /**
     * Stop taking tasks and cancel those waiting; a run under way is interrupted.
     */
    public void shutdown() {
        executor.shutdownNow();
    }

    private Runnable guard(final Runnable task) {
        return () -> {
            try {
                task.run();
            }
            catch (Throwable t) {
                log.error("Scheduled task " + task.getClass().getName() + " failed", t);
            }
        };
    }
}
