/*
 * Holds the process-wide artifact set manager resource security behind synchronized static methods; the server sets it while
 * configuring codestation, and get throws IllegalStateException until it has been set.
 */
package com.ibm.uclab.csrepl.asm.security;

public class AsmResourceSecurityLookup {
    private static AsmResourceSecurity instance;

    public static synchronized void set(AsmResourceSecurity value) {
        instance = value;
    }

    public static synchronized AsmResourceSecurity get() {
        if (instance == null) {
            throw new IllegalStateException("No artifact set manager resource security set");
        }
        return instance;
    }

    private AsmResourceSecurityLookup() {
        throw new UnsupportedOperationException();
    }
}
