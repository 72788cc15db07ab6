/*
 * Time source that gives a raw reading in its own unit, with nanosecond and millisecond
 * conversions.
 */
package com.torrotix.commons.util.clock;

import java.util.concurrent.TimeUnit;

public interface Clock {
    long now();
    TimeUnit unit();

    default long nowNanos() {
        return unit().toNanos(now());
    }

    default long nowMillis() {
        return unit().toMillis(now());
    }
}
