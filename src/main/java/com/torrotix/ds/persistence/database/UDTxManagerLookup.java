/*
 * Process-wide holder for one TxManager: init stores it, rejecting null through Check.nonNull, get
 * returns it or throws IllegalStateException until then, and isSet lets callers test first.
 */
package com.torrotix.ds.persistence.database;

import com.torrotix.commons.util.Check;
import com.torrotix.persistence.hibernate.TxManager;

/**
 * Static holder for the shared {@link TxManager}.
 */
public class UDTxManagerLookup {
    /**
     * volatile makes a manager stored by one thread visible to others; get copies it to a local so
     * the null check and the return use the same value.
     */
    protected static volatile TxManager tm;

    public static void init(TxManager txman) {
        tm = Check.nonNull(txman);
    }

    public static boolean isSet() {
        return tm != null;
    }

    public static TxManager get() {
        TxManager result = tm;
        if (result == null) {
            throw new IllegalStateException("No TX manager set");
        }
        return result;
    }

    // Do not instantiate; use statically
    protected UDTxManagerLookup() {
        // Throws even when a subclass constructor calls it, so no instance can be created.
        throw new UnsupportedOperationException();
    }
}
