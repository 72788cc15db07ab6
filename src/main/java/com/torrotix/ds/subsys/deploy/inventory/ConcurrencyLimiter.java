/*
 * Caps how many callers may run a task at once, using a fair Semaphore. A caller who cannot get a
 * permit in time is turned away with an HTTP 429 response instead of waiting further.
 */
package com.torrotix.ds.subsys.deploy.inventory;

import com.torrotix.air.i18n.TranslateUtil;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

class ConcurrencyLimiter {

    private final Semaphore semaphore;

    private final long maxWaitMillis;

    ConcurrencyLimiter(int maxConcurrency, long maxWaitMillis) {
        // A maxConcurrency of zero or less turns limiting off, so acquire and release do nothing.
        if (maxConcurrency > 0) {
            // Fair mode hands out permits in the order callers asked for them.
            this.semaphore = new Semaphore(maxConcurrency, true);
        } else {
            this.semaphore = null;
        }
        this.maxWaitMillis = maxWaitMillis;
    }

    public void execute(Runnable r) {
        // Acquire sits outside the try, so a rejected caller never releases a permit it did not
        // take.
        acquire();
        try {
            r.run();
        } finally {
            release();
        }
    }

    private void acquire() {
        if (this.semaphore == null) {
            return;
        }
        try {
            boolean acquired;
            // A maxWaitMillis of zero or less means no waiting: the call fails at once if no
            // permit is free.
            if (maxWaitMillis > 0) {
                acquired = semaphore.tryAcquire(maxWaitMillis, TimeUnit.MILLISECONDS);
            } else {
                acquired = semaphore.tryAcquire();
            }
            if (!acquired) {
                // The 429 response carries a Retry-After of 60 seconds and a plain-text message.
                Response response = Response.status(Response.Status.TOO_MANY_REQUESTS)
                        .entity(TranslateUtil.i18n("Too many concurrent environment compliancy requests"))
                        .header("Content-Type", "text/plain")
                        .header("Retry-After", "60")
                        .build();
                throw new WebApplicationException(response);
            }
        } catch (InterruptedException e) {
            // This restores the interrupt flag before wrapping the exception, so code up the stack
            // can still see the interruption.
            Thread.currentThread().interrupt();
            throw new RuntimeException("interrupted", e);
        }
    }

    private void release() {
        if (this.semaphore == null) {
            return;
        }
        this.semaphore.release();
    }

    int getAvailablePermits() {
        if (this.semaphore == null) {
            // -1 signals that no limit is in force.
            return -1;
        }
        return this.semaphore.availablePermits();
    }

}
