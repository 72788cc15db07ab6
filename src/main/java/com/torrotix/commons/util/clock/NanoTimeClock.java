/*
 * Singleton clock that reads System.nanoTime in nanoseconds, so its readings measure elapsed time
 * rather than wall-clock time.
 */
package com.torrotix.commons.util.clock;

import java.util.concurrent.TimeUnit;

public final class NanoTimeClock implements Clock {
    public static final NanoTimeClock INSTANCE = new NanoTimeClock();

    @Override
    public long now() {
        return System.nanoTime();
    }

    @Override
    public TimeUnit unit() {
        return TimeUnit.NANOSECONDS;
    }

    /**
     * Skips the unit conversion, because readings are already in nanoseconds.
     */
    @Override
    public long nowNanos() {
        return now();
    }
}
