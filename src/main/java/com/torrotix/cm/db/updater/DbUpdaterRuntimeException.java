/*
 * Unchecked exception for updater failures. Its four constructors pass the message and cause
 * straight to RuntimeException.
 */
package com.torrotix.cm.db.updater;

public class DbUpdaterRuntimeException
extends RuntimeException {
    
    /**
     * A fixed serial id keeps serialized instances readable across compatible builds of the class.
     */
    private static final long serialVersionUID = 653034651806868282L;

    /**
     * Constructor
     */
    public DbUpdaterRuntimeException() {
        super();
    }
    

    /**
     * Constructor
     * @param message
     */
    public DbUpdaterRuntimeException(String message) {
        super(message);
    }
    

    /**
     * Constructor
     * @param throwable
     */
    public DbUpdaterRuntimeException(Throwable throwable) {
        super(throwable);
    }
    

    /**
     * Constructor
     * @param message
     * @param throwable
     */
    public DbUpdaterRuntimeException(String message, Throwable throwable) {
        super(message, throwable);
    }
    
}
