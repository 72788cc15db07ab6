/*
 * Adapts EmailLock to ProcessSyncFactory by using each filename as a lock name; release deletes
 * the sync record rather than only unlocking it.
 */
package com.torrotix.ds.subsys.synchronization;

import com.torrotix.air.notification.EmailLock;

public class UDEmailLocking implements EmailLock {

    @Override
    public boolean acquireLock(String filename) {
        return ProcessSyncFactory.getInstance().acquireLock(filename);
    }

    @Override
    public boolean releaseLock(String filename) {
        return ProcessSyncFactory.getInstance().deleteSynchronize(filename);
    }

}
