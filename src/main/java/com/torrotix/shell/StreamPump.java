package com.torrotix.shell;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Streams can stop if their corresponding buffer is full, and as such, it is
 * good form to plumb from the process and discard these buffers.
 * 
 * This pumps the input to the output, either on the calling thread or
 * on a side thread, until EOF from the input or an exception.
 */
public class StreamPump {
    
    /**
     * Bytes moved per read; each write sends only the count that read returned, so short reads are
     * handled.
     */
    private static final int SIZE = 4096;

    /**
     * This pump represents a stream oriented input, generally a 
     * subprocess stream with the output oriented to a file or 
     * other sink.
     */
    private InputStream source;

    private OutputStream sink;

    /**
     * This stores the pumping thread (if used).
     */
    private Thread pumpThread = null;

    /**
     * This stores any exception which occurred during the pumping.
     * This field is used to distinguish if the stream was pumped with
     * success, so note that if this field is set, the pump has failed.
     * Note that you need to call waitForCompletion to ensure
     * that the pumping has finished.
     */
    private Throwable pumpingException = null;

    /**
     * This flags that the pump has ended.
     */
    private volatile boolean done = true;

    
    /**
     * @param source the input to the pump, must not be null
     * @param sink the output to the pump, must not be null
     */
    public StreamPump(InputStream source, OutputStream sink) {
        // Neither stream is closed by this class; the caller owns both.
        this.source = source;
        this.sink = sink;
    }

    /**
     * Actually does the pumping by moving buffers from input to output.
     */
    protected void doPump() {
        // The copy runs without this monitor, so waitForCompletion and abort from other
        // threads can enter while it is in progress.
        try {
            byte[] buffer = new byte[SIZE];

            int bytesRead;
            while ((bytesRead = source.read(buffer)) != -1) {
                this.sink.write(buffer, 0, bytesRead);
            }

            // Flushed only when input reaches EOF; a failed read or write skips the flush.
            this.sink.flush();
        }
        catch (Throwable t) {
            // Set any exception as an issue and exit.
            this.setPumpingException(t);
        }
        finally {
            // Runs even on failure, so waiters always wake; notifyAll is legal here because the
            // monitor is held.
            synchronized (this) {
                done = true;

                notifyAll();
            }
        }
    }

    /**
     * @return the source pumped from.
     */
    protected InputStream getSource() {
        return source;
    }

    /**
     * @return the sink pumped to.
     */
    protected OutputStream getSink() {
        return sink;
    }

    /**
     * Called from the currently active thread, this blocks
     * the thread until the pumping is complete. Note that this does
     * not spawn a new thread.
     */
    public final void pump() {
        synchronized (this) {
            if (pumpThread != null) {
                throw new IllegalStateException("Pump already running");
            }

            // The pump thread is never cleared, so each instance pumps only once; a second pump or
            // pumpAsynchronously throws.
            pumpThread = Thread.currentThread();
            setDone(false);
        }
        doPump();
    }

    /**
     * Starts an asynchronous side thread pumping the source
     * to the sink. Typically, the client will wait until the
     * pumping has completed.
     */
    public final synchronized void pumpAsynchronously() {
        if (null != pumpThread) {
            throw new IllegalStateException("Pump already running");
        }

        Runnable asynchronousPump = new Runnable() {
            public void run() {
                doPump();
            }
        };

        pumpThread = new Thread(asynchronousPump);

        // Cleared before start, so a waitForCompletion call made before the thread runs still
        // waits.
        setDone(false);

        pumpThread.start();
    }

    /**
     * Waits for completion of the pumping process. A 
     * call to pump must have been made prior to calling
     * this method. This is primarily relevant when
     * pumping asynchronously.
     * 
     * @throws InterruptedException if interrupted
     */
    public final synchronized void waitForCompletion() throws InterruptedException {
        // Fails if no pump was ever started, even though done starts out true.
        if (pumpThread == null) {
            throw new IllegalStateException("Pump not running");
        }

        while (isNotDone()) {
            wait();
        }
    }

    /**
     * Waits for completion of the pumping process. A 
     * call to pump must have been made prior to calling
     * this method. This is primarily relevant when
     * pumping asynchronously.
     * 
     * @param time the maximum time for each wait in milliseconds
     * 
     * @throws InterruptedException if interrupted
     */
    public final synchronized void waitForCompletion(long time) throws InterruptedException {
        if (pumpThread == null) {
            throw new IllegalStateException("Pump not running");
        }

        while (isNotDone()) {
            // The limit applies to each wait, not in total, so this can block past it; a time of 0
            // waits with no limit.
            wait(time);
        }
    }

    /**
     * Waits for completion of the pumping process. A 
     * call to pump must have been made prior to calling
     * this method. This is primarily relevant when
     * pumping asynchronously.
     * 
     * @param millis the maximum time for each wait in milliseconds.
     * @param nanos the additional nanos to wait
     * 
     * @throws InterruptedException if interrupted
     */
    public final synchronized void waitForCompletion(long millis, int nanos) throws InterruptedException {
        if (pumpThread == null) {
            throw new IllegalStateException("Pump not running");
        }

        while (isNotDone()) {
            wait(millis, nanos);
        }
    }

    public Throwable getPumpingException() {
        // Null means success only once waitForCompletion has returned; while pumping it is also
        // null.
        return pumpingException;
    }

    protected void setPumpingException(Throwable pumpingException) {
        this.pumpingException = pumpingException;
    }

    /**
     * Marks the pump as done and runs the abort cleanup hook.
     */
    public final synchronized void abort() {
        setDone(true);

        abortCleanup();

        notifyAll();
    }

    /**
     * Provides a minimal hook to abort any open resources, to effectively 
     * disable the pump.
     * 
     * This method is NOT synchronized. Do not call this method directly, use
     * the other public method abort.
     */
    protected void abortCleanup() {
    }

    protected final boolean isDone() {
        return done;
    }

    protected final boolean isNotDone() {
        return !isDone();
    }
    
    /**
     * Not synchronized; callers hold the monitor where ordering matters, and the field is volatile
     * for readers that do not.
     */
    protected final void setDone(boolean done) {
        this.done = done;
    }
}
