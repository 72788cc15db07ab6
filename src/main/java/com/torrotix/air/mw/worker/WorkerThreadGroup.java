package com.torrotix.air.mw.worker;

import java.io.PrintStream;

/**
 * A <code>ThreadGroup</code> for worker threads. This class overrides the
 * default behavior of <code>ThreadGroup.uncaughtException(Thread, 
 * Throwable)</code>, which prints the exception and lets the remaining
 * threads continue. Here an uncaught exception is treated as a fatal error
 * so the process does not continue in a semi-broken state.
 */
class WorkerThreadGroup 
extends ThreadGroup {
    /** Multi-thread output support. */
    private final PrintStream err = System.err;
    
    /**
     * Creates a new instance of <code>WorkerThreadGroup</code>.
     */
    WorkerThreadGroup() {
        super("WorkerMainThreadGroup");
    }

    /**
     * Handles an uncaught exception in a worker thread. Logs the exception
     * and terminates execution with a fatal error. This method always 
     * immediately shuts down the worker.
     * <p>
     * <strong>Subclasses should not override this method.</strong>
     * 
     * @param thread the faulted thread
     * @param throwable the cause of the fault
     */
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        err.println("FATAL: Fatal error in worker thread " + thread);
        err.print("FATAL: ");
        throwable.printStackTrace(err);
        // If no shutdown has started, this exits with FATAL_ERROR and runs the hooks. If one is
        // already in progress, for example when a hook throws, it halts immediately.
        WorkerImplLauncher.getInstance().fatalError();
    }
}
