/*
 * A task the server runs on its own thread beside normal work, typically an online data upgrade:
 * started once, asked to stop at shutdown, and waited for.
 */
package com.torrotix.air.upgrade;

public interface BackgroundProcess {

    /**
     * Starts the work on a thread of its own and returns.
     */
    void start();

    /**
     * Asks the work to stop at the next convenient point; does not wait.
     */
    void stop();

    /**
     * Stops the work if needed and waits up to the given time for it to end.
     * @param timeout milliseconds to wait
     */
    void awaitShutdown(long timeout) throws InterruptedException;
}
