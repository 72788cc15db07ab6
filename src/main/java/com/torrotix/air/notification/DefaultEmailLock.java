/*
 * Implements EmailLock without doing any locking. Acquiring or releasing a lock for any file name
 * always reports success, so callers never wait or fail.
 */
package com.torrotix.air.notification;

/**
 * Provides a placeholder for the EmailLock
 * 
 */
public class DefaultEmailLock implements EmailLock {
    private DefaultEmailLock() {
        super();
    }
    
    /**
     * Each call builds a fresh instance, which costs nothing because the class holds no state.
     */
    public static DefaultEmailLock getInstance() {
        return new DefaultEmailLock();
    }

    /**
     * @see com.torrotix.air.notification.EmailLock#acquireLock(java.lang.String)
     */
    @Override
    public boolean acquireLock(String filename) {
        return true;
    }

    /**
     * @see com.torrotix.air.notification.EmailLock#releaseLock(java.lang.String)
     */
    @Override
    public boolean releaseLock(String filename) {
        return true;
    }
}
