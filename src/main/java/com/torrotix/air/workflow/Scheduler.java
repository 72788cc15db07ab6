/*
 * Runs submitted work on an executor while keeping tasks for the same id strictly in submission
 * order and never overlapping; different ids run in parallel. schedule wraps each task in
 * ExceptionLogWrapper and a FutureTask, then either appends it to the active Runner for that id or
 * creates and submits a new one; the runner map and every runner's queue are guarded by lock.
 */
package com.torrotix.air.workflow;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Schedules work in concurrent order, but allows queueing
 * multiple actions for a particular workflow ID that are
 * guaranteed to occur in order and not concurrently. Such
 * as changing the state where previous states must be completed.
 *
 */
class Scheduler {

    /**
     * Lock for changing state in the scheduler.
     */
    private final Object lock = new Object();
    /**
     * Holds a runner only while it has work running or queued for its id.
     */
    private final Map<UUID, Runner> runners = new HashMap<>();
    private final Executor executor;

    Scheduler(Executor executor) {
        this.executor = executor;
    }

    public <T> Future<T> schedule(UUID id, Callable<T> work) {
        FutureTask<T> task = new FutureTask<>(new ExceptionLogWrapper<T>(work, "Uncaught exception in workflow " + id));
        synchronized (lock) {
            Runner runner = runners.get(id);
            if (runner != null) {
                runner.add(task);
            }
            else {
                runner = new Runner(id, task);
                this.runners.put(id, runner);
                executor.execute(runner);
            }
        }
        return task;
    }

    private class Runner implements Runnable {
        private final UUID id;
        private volatile FutureTask<?> work;
        private Queue<FutureTask<?>> nextItems;

        Runner(UUID id, FutureTask<?> firstWork) {
            this.id = id;
            this.work = firstWork;
        }

        @Override
        public void run() {
            // The catch keeps the lock block below always running, so the runner always either
            // continues or removes itself.
            if (work != null) {
                try {
                    work.run();
                }
                catch (Throwable t) {
                    WorkflowRuntime.log.error("Uncaught exception in workflow runtime thread", t);
                }
            }
            synchronized (lock) {
                // Polling the queue and removing from the map happen under the same lock as
                // schedule, so a task scheduled concurrently is either polled here or starts a new
                // runner, never stranded. The runner resubmits itself instead of looping, freeing
                // the thread between tasks.
                if (nextItems != null && (work = nextItems.poll()) != null) {
                    executor.execute(this);
                }
                else {
                    runners.remove(id);
                }
            }
        }

        void add(FutureTask<?> work) {
            // Callers must hold lock, as schedule does.
            assert Thread.holdsLock(lock);
            if (nextItems == null) {
                nextItems = new LinkedList<>();
            }
            nextItems.add(work);
        }
    }
}
