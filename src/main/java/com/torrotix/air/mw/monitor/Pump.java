package com.torrotix.air.mw.monitor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Copies a worker's standard output and standard error to one sink, each on its own daemon
 * thread, until the streams end. Writes to the sink are made under its lock, so chunks of the two
 * streams never interleave inside one write.
 */
final class Pump implements Runnable {
    private static final Logger log = Logger.getLogger(Pump.class);

    private final InputStream in;
    private final OutputStream sink;

    private Pump(InputStream in, OutputStream sink) {
        this.in = in;
        this.sink = sink;
    }

    /**
     * Starts pumping both output streams of the process into the sink and returns at once.
     */
    static void asynchronous(WorkerProcess process, OutputStream sink) {
        start(new Pump(process.getInputStream(), sink), "worker-stdout-pump");
        start(new Pump(process.getErrorStream(), sink), "worker-stderr-pump");
    }

    private static void start(Pump pump, String name) {
        Thread t = new Thread(pump, name);
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void run() {
        byte[] buf = new byte[8192];
        try {
            for (int n; (n = in.read(buf)) != -1; ) {
                synchronized (sink) {
                    sink.write(buf, 0, n);
                    sink.flush();
                }
            }
        }
        catch (IOException e) {
            if (log.isDebugEnabled()) {
                log.debug("Worker output pump stopped: " + e.getMessage());
            }
        }
        finally {
            try {
                in.close();
            }
            catch (IOException e) {
                log.debug("Could not close worker output stream", e);
            }
        }
    }
}
