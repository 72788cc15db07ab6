/*
 * Holds the process-wide artifacts resource security behind synchronized static methods; the server sets it while
 * configuring codestation, and get throws IllegalStateException until it has been set.
 */
package com.ibm.uclab.csrepl.codestation.security;

public class ArtifactsResourceSecurityLookup {
    private static ArtifactsResourceSecurity instance;

    public static synchronized void set(ArtifactsResourceSecurity value) {
        instance = value;
    }

    public static synchronized ArtifactsResourceSecurity get() {
        if (instance == null) {
            throw new IllegalStateException("No artifacts resource security set");
        }
        return instance;
    }

    private ArtifactsResourceSecurityLookup() {
        throw new UnsupportedOperationException();
    }
}
