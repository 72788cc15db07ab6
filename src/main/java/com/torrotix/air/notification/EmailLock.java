/*
 * Claims a spooled email file so that only one sender (thread or server) sends it.
 */
package com.torrotix.air.notification;

public interface EmailLock {

    /**
     * @return true if the caller now owns the file and may send it
     */
    boolean acquireLock(String filename);

    /**
     * @return true if the claim was released
     */
    boolean releaseLock(String filename);
}
