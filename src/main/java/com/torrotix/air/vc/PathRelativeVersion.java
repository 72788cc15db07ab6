/*
 * Pairs a path with a relative version number in an immutable, package-visible holder that
 * compares by identity, since it defines no equals.
 */
package com.torrotix.air.vc;

/**
 * Simple class for carrying path and version information.
 */
class PathRelativeVersion {
    final String path;
    final int relativeVersion;

    /**
     * CTOR
     */
    public PathRelativeVersion(String path, int relativeVersion) {
        this.path = path;
        this.relativeVersion = relativeVersion;
    }
}
