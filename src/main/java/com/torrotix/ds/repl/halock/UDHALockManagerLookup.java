/*
 * Holds one process-wide HALockManager behind synchronized static methods. init stops any current
 * manager before replacing it, and get throws IllegalStateException until a manager has been set.
 * The test accessors swap or read the manager without stopping anything.
 */
package com.torrotix.ds.repl.halock;

import com.torrotix.air.halock.HALockManager;

public class UDHALockManagerLookup {
    private static HALockManager lm;

    public static synchronized void init(HALockManager lockManager) {
        HALockManager old = lm;
        if (old != null) {
            old.stop();
        }
        lm = lockManager;
    }

    public static synchronized void setInTest(HALockManager lockManager) {
        lm = lockManager;
    }

    public static synchronized HALockManager getInTest() {
        return lm;
    }

    public static synchronized HALockManager get() {
        if (lm == null) {
            throw new IllegalStateException("No HA lock manager set");
        }

        return lm;
    }

    private UDHALockManagerLookup() {
        throw new UnsupportedOperationException();
    }
}
