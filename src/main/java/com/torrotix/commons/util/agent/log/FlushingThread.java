/*
 * Runs a daemon thread that flushes every registered output stream once per interval until asked
 * to stop. Streams sit in a synchronized set, so other threads can register or unregister them
 * while the loop runs. A stream whose flush throws IOException is logged at debug level and
 * dropped from the set. requestStop sets the volatile flag and interrupts the thread, so a sleep
 * in progress ends at once instead of waiting out the interval.
 */
package com.torrotix.commons.util.agent.log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;

public class FlushingThread extends Thread {
    private static final Logger log = Logger.getLogger(FlushingThread.class);
    private final long interval;
    private final Set<OutputStream> streams;
    volatile boolean stopRequested;

    /** @param interval - the interval, in ms, between successive flushes */
    public FlushingThread(long interval) {
        setDaemon(true);
        this.interval = interval;
        streams = Collections.synchronizedSet(new HashSet<OutputStream>());
        stopRequested = false;
    }

    public void requestStop() {
        stopRequested = true;
        interrupt();
    }

    public boolean registerOutputStream(OutputStream out) {
        Objects.requireNonNull(out);

        return streams.add(out);
    }

    public boolean unregisterOutputStream(OutputStream out) {
        Objects.requireNonNull(out);

        return streams.remove(out);
    }

    @Override
    public void run() {
        while (!stopRequested) {
            // Each pass flushes a snapshot array, so streams can be removed below without
            // iterating the shared set.
            OutputStream[] arr = streams.toArray(new OutputStream[] {});
            for (OutputStream oStream : arr) {
                try {
                    oStream.flush();
                } catch (IOException e) {
                    log.debug("IOException while flushing stream", e);
                    streams.remove(oStream);
                }
            }

            try {
                sleep(interval);
            } catch (InterruptedException e) {
                // Re-sets the interrupt flag, which catching InterruptedException cleared, before
                // leaving the loop.
                interrupt();
                break;
            }
        }
    }
}
