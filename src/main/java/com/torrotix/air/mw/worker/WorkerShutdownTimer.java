package com.torrotix.air.mw.worker;

import com.torrotix.air.mw.common.ShutdownReason;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Ensures that the worker shuts down within the allotted time. This class does
 * not provide any writeback information to the monitor. This class is not 
 * public API.
 */
class WorkerShutdownTimer
extends TimerTask {
    private final long delay;
    private ShutdownReason reason;
    private Timer timer;
    
    public WorkerShutdownTimer(long delay, ShutdownReason reason) {
        this(delay);
        
        // This replaces the WORKER_FORCED_SHUTDOWN default set by the one-argument constructor.
        this.reason = reason;
    }
    
    public WorkerShutdownTimer(long delay) {
        if (delay < 0) {
            throw new IllegalArgumentException("delay");
        }
        
        this.delay = delay;
        this.reason = ShutdownReason.WORKER_FORCED_SHUTDOWN;
    }

    /**
     * Starts the timer.
     */
    public synchronized void start() {
        // A TimerTask can be scheduled only once, so later calls are ignored.
        if (this.timer == null) {
            // The daemon timer thread keeps running while JVM shutdown hooks block exit.
            this.timer = new Timer(true);
            this.timer.schedule(this, this.delay);
        }
    }

    /**
     * Halts the worker with the shutdown reason's exit code.
     * @see TimerTask#run()
     */
    @Override
    public void run() {
        // halt ends the process without waiting for any remaining hooks, using the reason's exit
        // code.
        System.err.println(
            "Force halting agent from shutdown timer with reason " + this.reason);

        // Halt the current VM
        Runtime.getRuntime().halt(this.reason.getCode());
    }
}
