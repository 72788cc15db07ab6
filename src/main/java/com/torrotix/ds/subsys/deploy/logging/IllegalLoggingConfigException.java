/*
 * Unchecked exception for a logging setting that breaks a rule; since it extends
 * IllegalArgumentException, any handler for that type also catches it, and callers need not
 * declare it.
 */
package com.torrotix.ds.subsys.deploy.logging;

/**
 * Each constructor only forwards its message and cause to IllegalArgumentException, so getMessage
 * and getCause behave as they do for the parent.
 */
public class IllegalLoggingConfigException extends IllegalArgumentException {

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new instance.
     */
    public IllegalLoggingConfigException() {
        super();
    }

    /**
     * Constructs a new instance with the given message.
     *
     * @param message
     */
    public IllegalLoggingConfigException(String message) {
        super(message);
    }

    /**
     * Constructs a new instance with the given cause.
     *
     * @param cause
     */
    public IllegalLoggingConfigException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructs a new instance with the given message and cause.
     *
     * @param message
     * @param cause
     */
    public IllegalLoggingConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
