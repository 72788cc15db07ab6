package com.torrotix.air.agent.javahome;

import java.io.IOException;

/**
 * Indicates that a Java package appears to have an invalid format.
 */
public class BadJavaPackageException extends IOException {
    /**
     * Being an IOException, this passes through methods declared to throw IOException, such as the
     * directory search.
     */
    public static final long serialVersionUID = 1L;

    public BadJavaPackageException() {
        super();
    }

    public BadJavaPackageException(String msg) {
        super(msg);
    }

    public BadJavaPackageException(Throwable t) {
        super(t);
    }

    public BadJavaPackageException(String msg, Throwable t) {
        super(msg, t);
    }
}
