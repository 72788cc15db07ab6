/*
 * Wraps another future so callers can wait on it as a Future<Void>. Every method forwards to the
 * delegate, and both get variants discard its value and return null.
 */
package com.torrotix.commons.util.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A future used only to wait for a job to end: it hides the job's result, while failures and
 * cancellation still come through.
 */
public class WaitFuture implements Future<Void> {

    private final Future<?> delegate;

    public WaitFuture(Future<?> delegate) {
        if (delegate == null) {
            throw new IllegalArgumentException("delegate must not be null");
        }
        this.delegate = delegate;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return delegate.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return delegate.isCancelled();
    }

    @Override
    public boolean isDone() {
        return delegate.isDone();
    }

    @Override
    public Void get() throws InterruptedException, ExecutionException {
        // The delegate's ExecutionException, interruption or cancellation passes through
        // unchanged; only the result is dropped.
        delegate.get();
        return null;
    }

    @Override
    public Void get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // A TimeoutException does not cancel the delegate; the caller must call cancel to stop the
        // job.
        delegate.get(timeout, unit);
        return null;
    }
}
