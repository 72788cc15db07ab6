/*
 * Unchecked exception that TxManager throws when an outermost begin() finds its session factory
 * closed, or when openSession() fails with IllegalStateException and the factory is then closed;
 * the constructors pass their arguments straight to RuntimeException.
 */
package com.torrotix.persistence.hibernate;

/**
 * Thrown when using the {@link TxManager} is attempted when the underlying Hibernate SessionFactory is closed
 */
public class TxManagerClosedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TxManagerClosedException() {
        super();
    }

    public TxManagerClosedException(String message) {
        super(message);
    }

    public TxManagerClosedException(Throwable cause) {
        super(cause);
    }

    public TxManagerClosedException(String message, Throwable cause) {
        super(message, cause);
    }

    protected TxManagerClosedException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
