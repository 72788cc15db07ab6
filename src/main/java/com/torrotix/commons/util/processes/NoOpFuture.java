package com.torrotix.commons.util.processes;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A future for work that needs no doing: it is done from the start, cannot be cancelled and yields
 * null.
 */
final class NoOpFuture implements Future<Void> {

    static final NoOpFuture INSTANCE = new NoOpFuture();

    private NoOpFuture() {
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public Void get() {
        return null;
    }

    @Override
    public Void get(long timeout, TimeUnit unit) {
        return null;
    }
}
