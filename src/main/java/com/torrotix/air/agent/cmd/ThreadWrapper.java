/*
 * Instance methods around Thread calls. interrupted() returns the current thread's interrupt flag
 * and also clears it.
 */
package com.torrotix.air.agent.cmd;

/**
 * Forwards Thread method calls.
 */
class ThreadWrapper {
    Thread currentThread() {
        return Thread.currentThread();
    }

    void interrupt(Thread thread) {
        thread.interrupt();
    }

    void interrupt() {
        currentThread().interrupt();
    }

    boolean interrupted() {
        return Thread.interrupted();
    }
}
