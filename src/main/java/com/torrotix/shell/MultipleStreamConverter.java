/*
 * Concatenates a queue of input streams, in the order they were added, into one pipe whose reading
 * end getInputStream exposes. pump copies on the calling thread and pumpAsynchronously on a new
 * thread. Both claim pumpThread first, and nothing clears it, so a converter pumps at most once.
 * Other threads may add streams, call stop to end the pump once the queue is drained, or call
 * abort to end it between chunks. The volatile done flag and this object's monitor connect these
 * calls, and waitForCompletion blocks until the finally block of doPump sets done and notifies.
 */
package com.torrotix.shell;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

import com.torrotix.commons.util.IO;

public class MultipleStreamConverter {

    private static final Logger log = Logger.getLogger(MultipleStreamConverter.class.getName());

    private static final int SIZE = 4096;

    private InputStream source;
    /**
     * Synchronized because addStream may append while the pump reads. listIndex is the position of
     * the next stream to copy, and every stream before it has already been taken.
     */
    private List <InputStream> streamList = Collections.synchronizedList(new ArrayList<InputStream>());
    private int listIndex = 0;
    private PipedOutputStream sink;
    private PipedInputStream inPipe;

    private Thread pumpThread = null;
    private Throwable pumpingException = null;
    /**
     * True whenever no pump is running. The pump methods clear it and the finally block of doPump
     * sets it again. It is volatile because doPump reads it without the monitor.
     */
    private volatile boolean done = true;
    /**
     * While true, the pump keeps polling an empty queue for new streams; stop clears it.
     */
    private volatile boolean expectMore = true;

    public MultipleStreamConverter() {
        this.sink = new PipedOutputStream();
        // If connecting fails, inPipe stays null, getInputStream returns null, and doPump throws
        // on its first pass so the failure is recorded.
        try {
            // Everyting else works based off this type of stream... 
            // so if this goes wrong, nothing else can work
            this.inPipe = new PipedInputStream(this.sink);
        }
        catch (IOException iox) {
        }
    }

    protected void doPump() {
        // The copy runs without this monitor, so waitForCompletion and abort from other threads
        // can enter while it is in progress.
        try {
            // Example: if stop is called with three streams added and two copied, size 3 > index 2
            // keeps the loop running for the third stream, and then it ends.
            while (isNotDone() && (expectMore || (streamList.size() > listIndex))) {
                // IOException will never kick 
                // but is here in case there is some issue
                if (inPipe == null) {
                    throw new IOException ("Could not create stream pipes!");
                }
                if (streamList.size() > listIndex) {
                    source = streamList.get(listIndex);
                    listIndex++;
                    
                    int curByte;
                    byte[] buf = new byte[SIZE];
                    // done is checked before each read of up to SIZE bytes, so abort cuts a stream
                    // off at a chunk boundary. A read that is blocked still has to return first.
                    while (isNotDone() && (curByte = source.read(buf)) != -1) {
                        sink.write(buf, 0, curByte);
                    }
                    try {
                        source.close();
                    }
                    catch (IOException iox) {
                        log.debug("Error pumping", iox);
                    }
                }
                else {
                    // Nothing is queued yet but more is expected, so the loop polls once a second.
                    // An interrupt restores the flag and leaves the loop, so the finally block
                    // still closes the pipe.
                    try {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
        catch (Throwable t) {
            log.error(t,t);
            setPumpingException(t);
            IO.closeNoThrow(source);
            // listIndex already points past the current source, so this loop closes only the
            // streams that were never started.
            for (int i = listIndex; i < streamList.size(); i++) {
                IO.closeNoThrow(streamList.get(i));
            }
        }
        finally {
            // Closing the sink gives readers of the pipe end of stream, and notifyAll releases
            // waitForCompletion callers. This runs after success, failure and abort alike.
            synchronized (this) {
                setDone(true);
                try {
                    sink.flush();
                    sink.close();
                }
                catch (IOException iox) {
                    // Well... Try and let the consumer finish
                }
                notifyAll();
            }
        }
    }

    /**
     * returns the piped input stream into which the source streams are
     * copied.  The input stream is completed automatically when the pump
     * finishes.
     */
    public InputStream getInputStream() {
        return inPipe;
    }

    public void addStream(InputStream source) {
        if (source != null) {
            streamList.add(source);
        }
    }

    public final void pump() {
        synchronized (this) {
            if (pumpThread != null) {
                throw new IllegalStateException("Pump already running");
            }

            // Set before the lock is released, so a concurrent pump or pumpAsynchronously call
            // throws instead of starting a second copy.
            pumpThread = Thread.currentThread();

            setDone(false);
        }
        doPump();
    }

    /**
     * doPump holds this monitor only to finish, so addStream, stop and abort can be called during
     * the pump.
     */
    public final synchronized void pumpAsynchronously() {
        if (pumpThread != null) {
            throw new IllegalStateException("Pump already running");
        }

        Runnable asynchronousPump = new Runnable() {
            @Override
            public void run() {
                doPump();
            }
        };

        this.pumpThread = new Thread(asynchronousPump);

        setDone(false);
        this.pumpThread.start();
    }

    public final synchronized void waitForCompletion() throws InterruptedException {
        if (pumpThread == null) {
            throw new IllegalStateException("Pump not running");
        }

        // The loop guards against spurious wakeups and returns at once if the pump has already
        // finished.
        while (isNotDone()) {
            wait();
        }
    }

    public final synchronized void waitForCompletion(long millis) throws InterruptedException {
        if (pumpThread == null) {
            throw new IllegalStateException("Pump not running");
        }

        while (isNotDone()) {
            wait(millis);
        }
    }

    public final synchronized void waitForCompletion(long millis, int nanos) throws InterruptedException {
        if (pumpThread == null) {
            throw new IllegalStateException("Pump not running");
        }

        while (isNotDone()) {
            wait(millis, nanos);
        }
    }

    /**
     * Null unless doPump caught a failure; check it after waitForCompletion returns.
     */
    public Throwable getPumpingException() {
        return pumpingException;
    }

    protected void setPumpingException(Throwable pumpingException) {
        this.pumpingException = pumpingException;
    }

    /**
     * Marks done, then runs the abortCleanup hook and wakes waiting threads while holding the
     * monitor.
     */
    public final void abort() {
        // done is set before taking the monitor so the unlocked checks in doPump see it without
        // waiting for a lock. The sink is still closed by the finally block of doPump.
        setDone(true);
        synchronized (this) {
            abortCleanup();
            notifyAll();
        }
    }
    
    public void stop() {
        // Streams still queued are copied before the pump exits, because the loop reads this flag
        // only once the queue is empty.
        expectMore = false;
    }

    protected void abortCleanup() {
    }

    protected final boolean isDone() {
        return this.done;
    }

    protected final boolean isNotDone() {
        return !isDone();
    }

    protected final void setDone(boolean done) {
        this.done = done;
    }
}
