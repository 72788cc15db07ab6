/*
 * Runs each submitted task on a fresh thread from a thread factory instead of reusing pooled
 * threads. A shared counter tracks accepted tasks whose threads have not yet finished, and a set
 * of live threads lets shutdownNow interrupt them. Shutdown blocks new submissions. Termination
 * happens once the counter reaches zero: either right away inside shutdown, or when the last
 * task's thread finishes. Termination releases a one-shot latch that awaitTermination waits on.
 */
package com.torrotix.commons.util.concurrent;

import com.torrotix.commons.util.Check;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class NonPoolingExecutorService
extends AbstractExecutorService {
    
    private final AtomicInteger activeThreadCount;
    private final Set<Thread> activeThreads;
    /**
     * Counted down by terminate; after that, awaitTermination returns true at once.
     */
    private final CountDownLatch terminationLatch;
    @SuppressWarnings("checkstyle:VisibilityModifier")
    private final ThreadFactory threadFactory;
    private volatile boolean shutdown;
    private volatile boolean terminated;

    public NonPoolingExecutorService() {
        this(Executors.defaultThreadFactory());
    }

    public NonPoolingExecutorService(ThreadFactory threadFactory) {
        this.threadFactory = Check.nonNull(threadFactory, "threadFactory");
        this.activeThreadCount = new AtomicInteger();
        this.activeThreads = Collections.newSetFromMap(new ConcurrentHashMap<Thread, Boolean>());
        this.terminationLatch = new CountDownLatch(1);
    }
    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit)
    throws InterruptedException {
        // Returns false if the timeout elapses before termination.
        return terminationLatch.await(timeout, unit);
    }
    @Override
    public boolean isShutdown() {
        return shutdown;
    }
    @Override
    public boolean isTerminated() {
        return terminated;
    }
    @Override
    public void shutdown() {
        shutdown = true;
        // With no tasks in flight, no finishing thread will call terminate later, so it happens
        // here.
        if (activeThreadCount.get() == 0) {
            terminate();
        }
    }
    @Override
    public List<Runnable> shutdownNow() {
        shutdown();
        for (Thread currThread : activeThreads) {
            currThread.interrupt();
        }
        // Tasks are never queued, so there is nothing pending to return; the interrupted tasks may
        // still be running.
        return Collections.emptyList();
    }
    @Override
    public void execute(Runnable command) {
        // Counted before the shutdown check and before start, so shutdown cannot terminate while
        // this call proceeds, and the new thread cannot decrement before its own increment.
        activeThreadCount.getAndIncrement();
        if (shutdown) {
            if (activeThreadCount.decrementAndGet() == 0) {
                terminate();
            }
            throw new RejectedExecutionException("Pool is shut down.");
        }
        final Thread thread = threadFactory.newThread(new ActiveRunnable(command));
        activeThreads.add(thread);
        thread.start();
    }

    private void completeThreadShutdown(Thread thread) {
        activeThreads.remove(thread);
        final int count = activeThreadCount.decrementAndGet();
        // Example: with two tasks running at shutdown, the first to finish drops the count to 1
        // and the second drops it to 0, which terminates.
        if (shutdown && count == 0) {
            terminate();
        }
    }

    /**
     * Can run more than once, for example when shutdown is called twice with no tasks; countDown
     * on a latch already at zero has no effect.
     */
    private void terminate() {
        terminated = true;
        terminationLatch.countDown();
    }

    private final class ActiveRunnable
    implements Runnable {
        @SuppressWarnings("checkstyle:VisibilityModifier")
        private final Runnable delegate;
        ActiveRunnable(Runnable delegate) {
            this.delegate = Check.nonNull(delegate, "delegate");
        }
        @Override
        public void run() {
            try {
                // An accepted task runs even if its thread starts after shutdown, and it is
                // counted down below.
                this.delegate.run();
            }
            finally {
                NonPoolingExecutorService.this.completeThreadShutdown(Thread.currentThread());
            }
        }
    }
}
