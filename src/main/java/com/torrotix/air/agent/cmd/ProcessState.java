package com.torrotix.air.agent.cmd;

/**
 * Process state of a command.
 */
public enum ProcessState {
    /** Process has not been started. */
    NONE,

    /** Process has been started. */
    STARTED,

    /** Process has completed execution. */
    COMPLETE;
}
