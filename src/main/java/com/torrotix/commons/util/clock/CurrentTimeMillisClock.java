/*
 * Supplies the system wall-clock time in milliseconds through a stateless shared INSTANCE.
 * nowMillis returns now() unchanged because the unit is already milliseconds.
 */
package com.torrotix.commons.util.clock;

import java.util.concurrent.TimeUnit;

/**
 * Wall-clock time in milliseconds since the epoch, from {@link System#currentTimeMillis()}.
 */
public final class CurrentTimeMillisClock implements Clock {
    public static final CurrentTimeMillisClock INSTANCE = new CurrentTimeMillisClock();

    @Override
    public long now() {
        return System.currentTimeMillis();
    }

    @Override
    public TimeUnit unit() {
        return TimeUnit.MILLISECONDS;
    }

    @Override
    public long nowMillis() {
        return now();
    }
}
