/*
 * Runs WorkUnit tasks on a fixed thread pool while allowing at most the pool size to be submitted
 * and unfinished at once. Callers submit units, call done() once no more will come, then call
 * awaitCompletion. That call blocks until every unit has finished, shuts the pool down and
 * rethrows the first failure. One ReentrantLock guards the active count, the done flag and the
 * stored exception. A failing unit sets the aborted flag so that units not yet started skip their
 * work.
 */
package com.torrotix.ds.tools.utils.work;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class WorkController {
    private static final Logger log = Logger.getLogger(WorkController.class);
    
    private final ExecutorService executor;
    
    private final ReentrantLock lock;
    private final Condition doneCondition;
    private final Condition notLimitedCondition;
    
    private final int limit;
    /**
     * Counts units submitted but not yet completed; submit and doComplete keep it between 0 and
     * limit.
     */
    private int active;
    
    private boolean done;
    
    /**
     * Holds the first failure seen; later distinct failures are attached to it as suppressed.
     */
    private Throwable exception;
    
    /**
     * Volatile because workers read it through isAborted without taking the lock.
     */
    private volatile boolean aborted;

    
    public WorkController(int workers) {
        if (workers < 1) {
            throw new IllegalArgumentException("workers=" + workers);
        }
        executor = Executors.newFixedThreadPool(workers);
        lock = new ReentrantLock();
        doneCondition = lock.newCondition();
        notLimitedCondition = lock.newCondition();
        limit = workers;
    }
    

    public void done() {
        lock.lock();
        try {
            if (done) {
                throw new IllegalStateException();
            }
            done = true;

            // When nothing is running, no doComplete call will follow, so waiters must be woken
            // here.
            if (isDone()) {
                doneCondition.signalAll();
            }
        } finally {
            lock.unlock();
        }
    }

    Thread t = null;
    
    public void submit(WorkUnit work) throws InterruptedException {
        lock.lock();
        try {
            if (done) {
                throw new IllegalStateException();
            }
            // The caller blocks while limit units are unfinished, until doComplete frees a slot
            // and signals.
            while (active == limit) {
                notLimitedCondition.await();
            }

            // The controller is set before the executor sees the unit, so run() finds it.
            work.setController(this);

            active++;
            try {
                executor.submit(work);
            }
            catch (Throwable t) {
                // A rejected submission never reaches doComplete, so its slot is returned here and
                // one waiting submitter is woken.
                active--;
                notLimitedCondition.signal();
                throw t;
            }
        } finally {
            lock.unlock();
        }
    }

    
    void doComplete(Throwable cause) {
        lock.lock();
        try {
            active--;

            if (cause != null) {
                saveExceptionAndAbort(cause);
            }

            // Once done() has been called, the last unit to finish releases the awaitCompletion
            // waiters.
            if (isDone()) {
                doneCondition.signalAll();
            } else {
                // wake a submitter waiting for a free slot
                notLimitedCondition.signal();
            }
        } 
        catch (Throwable t) {
            log.warn("Exception completing work unit", t);
        }
        finally {
            lock.unlock();
        }
    }
    

    /**
     * Aborts remaining work.  This just prevents work from being started.
     */
    public void abort() {
        if (!aborted) {
            aborted = true;
        }
    }
    
    
    public void awaitCompletion() throws InterruptedException, ExecutionException {
        lock.lock();
        try {
            // If done() is never called, this waits forever.
            while (! isDone()) {
                doneCondition.await();
            }

            executor.shutdown();
            
            rethrowExceptions();
        } finally {
            lock.unlock();
        }
    }

    
    public boolean isAborted() {
        return aborted;
    }
    

    private void saveExceptionAndAbort(Throwable e) {
        assert lock.isHeldByCurrentThread();
        
        e.getCause();
        if (exception == null) {
            exception = e;
        }
        else if (exception != e) {
            exception.addSuppressed(e);
        }
        abort();
    }
    
    
    private void rethrowExceptions() throws ExecutionException {
        assert lock.isHeldByCurrentThread();
        
        Throwable e = exception;
        if (e != null) {
            // The exception is cleared first so that a repeat call does not throw the same failure
            // again.
            exception = null;
            throw new ExecutionException(e);
        }
    }

    
    private boolean isDone() {
        assert lock.isHeldByCurrentThread();
        return done && active == 0;
    }
}
