package com.torrotix.air.plugin_command.runtime;

/**
 * Indicates that an attempt to connect or the like is to be retried at a later time.
 */
public class RetriableException extends Exception {
    /** Serial version ID, required for Serializable. */
    private static final long serialVersionUID = 1L;

    /** Initial delay for retries. */
    private final int initialDelay;

    public RetriableException(String message, int initDelay) {
        super(message);
        this.initialDelay = initDelay;
    }

    public RetriableException(String message, int initDelay, Exception e) {
        super(message, e);
        this.initialDelay = initDelay;
    }

    /** @return initial delay for retry. */
    public int getInitialDelay() {
        return this.initialDelay;
    }

    /**
     * Skips capturing the call stack, so construction is cheap and the stack trace is empty. A
     * cause passed in keeps its own trace.
     */
    @Override
    public Throwable fillInStackTrace() {
        return this;
    }
}
