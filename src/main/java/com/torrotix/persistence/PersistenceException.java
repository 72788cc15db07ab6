/*
 * Base of the persistence layer's own unchecked exceptions; it adds nothing to RuntimeException
 * but a common type that callers can catch.
 */
package com.torrotix.persistence;

/**
 * Failure in the persistence layer.
 */
public class PersistenceException
    extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public PersistenceException()
    {
        super();
    }

    public PersistenceException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public PersistenceException(String message)
    {
        super(message);
    }

    public PersistenceException(Throwable cause)
    {
        super(cause);
    }
}
