/*
 * Holds the process-wide artifact set manager behind synchronized static methods; the server sets it while
 * configuring codestation, and get throws IllegalStateException until it has been set.
 */
package com.ibm.uclab.csrepl.asm;

public class ArtifactSetManagerLookup {
    private static ArtifactSetManager instance;

    public static synchronized void set(ArtifactSetManager value) {
        instance = value;
    }

    public static synchronized ArtifactSetManager get() {
        if (instance == null) {
            throw new IllegalStateException("No artifact set manager set");
        }
        return instance;
    }

    private ArtifactSetManagerLookup() {
        throw new UnsupportedOperationException();
    }
}
