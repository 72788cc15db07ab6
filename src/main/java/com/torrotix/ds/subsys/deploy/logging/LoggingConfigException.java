/*
 * Checked exception for logging configuration failures, so callers must catch or declare it,
 * unlike the unchecked IllegalLoggingConfigException. Its constructors pass their arguments
 * straight to Exception.
 */
package com.torrotix.ds.subsys.deploy.logging;

/**
 * Logging configuration exception.
 */
public class LoggingConfigException extends Exception {

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     */
    public LoggingConfigException() {
        super();
    }

    /**
     * Constructor.
     *
     * @param message
     */
    public LoggingConfigException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param cause
     */
    public LoggingConfigException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructor.
     *
     * @param message
     * @param cause
     */
    public LoggingConfigException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor.
     *
     * @param message
     * @param cause
     * @param enableSuppression
     * @param writableStackTrace
     */
    protected LoggingConfigException(String message, Throwable cause,
            boolean enableSuppression, boolean writableStackTrace) {
        // Lets subclasses turn off suppressed exceptions and stack trace capture.
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
