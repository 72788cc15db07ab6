package com.torrotix.air.plugin_command.runtime;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/**
 * Holds data associated with a single plugin step execution.
 */
public class StepExecutionInfo {
    /**
     * The state uses bits 0-1 and bit 2 is the aborted flag. Example: TERMINATING plus aborted = 2
     * | 4 = 6.
     */
    static final int NOT_STARTED = 0x00000000;
    static final int STARTED = 0x00000001;
    static final int TERMINATING = 0x00000002;
    static final int TERMINATED = 0x00000003;
    
    private static final int STATE_MASK = (1 << 2) - 1;
    
    private static final int ABORTED = 1 << 2;

    /**
     * The updater needs a volatile int field named exactly "state0". Renaming or retyping that
     * field makes class initialization fail.
     */
    private static final AtomicIntegerFieldUpdater<StepExecutionInfo> stateUpdater =
            AtomicIntegerFieldUpdater.newUpdater(StepExecutionInfo.class, "state0");
    
    private final UUID id;

    /**
     * Packed execution state. The lowest two bits hold the state, the third
     * bit is the aborted flag.
     *
     * States:
     * <ul>
     *   <li><code>0</code>: Not yet started
     *   <li><code>1</code>: Command in progress
     *   <li><code>2</code>: Termination requested while the command was in
     *       progress
     *   <li><code>3</code>: Terminated
     * </ul>
     */
    private volatile int state0;
    
    private final CountDownLatch done;

    /**
     * Create an execution with the given process ID.
     * 
     * @param uuid The ID for the process.
     */
    public StepExecutionInfo(UUID uuid) {
        // The latch is counted down once, on the first transition to TERMINATED; that releases all
        // awaitTermination callers.
        this(uuid, new CountDownLatch(1));
    }

    StepExecutionInfo(UUID id, CountDownLatch done) {
        this.id = id;
        // The id is assigned before the check, but the constructor still throws, so no instance
        // ever has a null id or latch.
        if (id == null) {
            throw new NullPointerException();
        }
        
        this.done = done;
        if (done == null) {
            throw new NullPointerException();
        }
    }

    /**
     * Cancel the process, if possible.
     */
    public void abort() {
        this.startTermination();
    }

    /**
     * Determine if the process has been aborted.
     * 
     * @return True if the process was aborted.
     */
    public boolean isAborted() {
        return (this.decodeAborted(this.readState()) != 0);
    }

    /**
     * Get the process ID.
     * 
     * @return The process ID.
     */
    public UUID getId() {
        return id;
    }

    /**
     * Block the thread until the execution has terminated.
     * 
     * @throws InterruptedException If the thread is interrupted.
     */
    public void awaitTermination() throws InterruptedException {
        done.await();
    }

    /**
     * @return true if the state was "NOT_STARTED" before this call, false if
     *         it was "TERMINATED".
     * @throws IllegalStateException if the state was "STARTED" or
     *      "TERMINATING" before this call.
     */
    public boolean startRun() {
        while (true) {
            final int oldState = this.readState();
    
            switch (this.decodeState(oldState)) {
            case NOT_STARTED:
                final int newState = this.encodeState(oldState, STARTED);
                // On a lost race the state is re-read and the switch re-evaluated; the same retry
                // pattern is used in every transition loop.
                if (!this.compareAndSetState(oldState, newState)) {
                    continue;
                }
                return true;
                
            case STARTED:
                throw new IllegalStateException("already started");
                
            case TERMINATING:
                throw new IllegalStateException("already terminating");
                
            case TERMINATED:
                // A step aborted before it started is already TERMINATED. False tells the caller
                // not to run it.
                return false;
                
            default:
                // Never reached: decodeState yields 0-3, and all four values have cases.
                throw new RuntimeException("unimplemented state: " + oldState);
            }
        }
    }

    /**
     * @throws IllegalStateException if the state was "NOT_STARTED" before
     *     this call.
     */
    public void endRun() {
        while (true) {
            final int oldState = this.readState();
    
            switch (this.decodeState(oldState)) {
            case NOT_STARTED:
                throw new IllegalStateException("not started");
                
            case STARTED:
            case TERMINATING:
                // encodeState keeps the aborted bit, so a run aborted while STARTED ends as
                // TERMINATED and still reports isAborted.
                final int newState = this.encodeState(oldState, TERMINATED);
                if (!this.compareAndSetState(oldState, newState)) {
                    continue;
                }
                this.done.countDown();
                return;
                
            case TERMINATED:
                return;
                
            default:
                throw new RuntimeException("unimplemented state: " + oldState);
            }
        }
    }

    /**
     * Marks the execution as aborted and moves it towards termination. If it
     * was never started, waiting callers are released right away.
     */
    void startTermination() {
        while (true) {
            final int oldState = this.readState();
    
            switch (this.decodeState(oldState)) {
            case NOT_STARTED:
                // Never started, so nothing else will call endRun; the latch is released here
                // instead.
                final int newState = this.encode(oldState, TERMINATED, true);
                if (!this.compareAndSetState(oldState, newState)) {
                    continue;
                }
                this.done.countDown();
                return;
                
            case STARTED:
                // switch the state to "TERMINATING"
                if (!this.compareAndSetState(oldState, this.encode(oldState, TERMINATING, true))) {
                    continue;
                }
                return;
                
            case TERMINATING:
            case TERMINATED:
                // This also sets the flag on a run that finished normally, so isAborted becomes
                // true after a late abort.
                if (!this.compareAndSetState(oldState, this.encodeAborted(oldState, true))) {
                    continue;
                }
                return;
                
            default:
                throw new RuntimeException("unimplemented state: " + oldState);
            }
        }
    }
    
    /**
     * Returns the current state.
     */
    int getState() {
        // The aborted bit is masked off, so the result is always 0-3.
        return this.readState() & STATE_MASK;
    }
    
    private int encode(int data, int state, boolean aborted) {
        return this.encodeAborted(this.encodeState(data, state), aborted);
    }
    
    private int decodeState(int data) {
        return data & STATE_MASK;
    }
    
    private int decodeAborted(int data) {
        return data & ABORTED;
    }
    
    private int encodeAborted(int data, boolean aborted) {
        if (aborted) {
            return data | ABORTED;
        }
        else {
            return data & ~ABORTED;
        }
    }
    
    private int encodeState(int data, int state) {
        // & binds tighter than |, so this is (data & ~MASK) | (state & MASK). Example:
        // encodeState(5, 3) = 4 | 3 = 7.
        return (data & ~STATE_MASK | state & STATE_MASK);
    }
    
    private int readState() {
        return StepExecutionInfo.stateUpdater.get(this);
    }
    
    private boolean compareAndSetState(int oldVal, int newVal) {
        return StepExecutionInfo.stateUpdater.compareAndSet(this, oldVal, newVal);
    }
}
