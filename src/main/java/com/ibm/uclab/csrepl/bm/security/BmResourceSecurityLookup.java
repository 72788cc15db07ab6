/*
 * Holds the process-wide blob manager resource security behind synchronized static methods; the server sets it while
 * configuring codestation, and get throws IllegalStateException until it has been set.
 */
package com.ibm.uclab.csrepl.bm.security;

public class BmResourceSecurityLookup {
    private static BmResourceSecurity instance;

    public static synchronized void set(BmResourceSecurity value) {
        instance = value;
    }

    public static synchronized BmResourceSecurity get() {
        if (instance == null) {
            throw new IllegalStateException("No blob manager resource security set");
        }
        return instance;
    }

    private BmResourceSecurityLookup() {
        throw new UnsupportedOperationException();
    }
}
