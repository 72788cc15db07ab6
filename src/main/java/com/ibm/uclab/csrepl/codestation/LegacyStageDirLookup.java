/*
 * Holds the process-wide legacy stage directory behind synchronized static methods; the server sets it while
 * configuring codestation, and get throws IllegalStateException until it has been set.
 */
package com.ibm.uclab.csrepl.codestation;

import java.io.File;

public class LegacyStageDirLookup {
    private static File instance;

    public static synchronized void set(File value) {
        instance = value;
    }

    public static synchronized File get() {
        if (instance == null) {
            throw new IllegalStateException("No legacy stage directory set");
        }
        return instance;
    }

    private LegacyStageDirLookup() {
        throw new UnsupportedOperationException();
    }
}
