package com.torrotix.jpackfp;

/**
 * Operating systems a Java package can be built for. The names are stored in the database, so they
 * must not change; {@link OSUtils} maps system property values to them.
 */
public enum OS {
    UNKNOWN,
    WINDOWS,
    LINUX,
    MACOS,
    AIX
}
