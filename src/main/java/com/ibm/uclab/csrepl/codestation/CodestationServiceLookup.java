/*
 * Holds the process-wide codestation service behind synchronized static methods; the server sets it while
 * configuring codestation, and get throws IllegalStateException until it has been set.
 */
package com.ibm.uclab.csrepl.codestation;

public class CodestationServiceLookup {
    private static CodestationService instance;

    public static synchronized void set(CodestationService value) {
        instance = value;
    }

    public static synchronized CodestationService get() {
        if (instance == null) {
            throw new IllegalStateException("No codestation service set");
        }
        return instance;
    }

    private CodestationServiceLookup() {
        throw new UnsupportedOperationException();
    }
}
