package com.torrotix.air.agent.javahome;

import java.io.IOException;

/**
 * Indicates that a Java home location appears to be invalid.
 */
public class BadJavaHomeException extends IOException {
    /**
     * Being an IOException, this passes through any method declared to throw IOException.
     */
    public static final long serialVersionUID = 1L;
    
    public BadJavaHomeException() {
        super();
    }

    public BadJavaHomeException(String msg) {
        super(msg);
    }

    public BadJavaHomeException(Throwable t) {
        super(t);
    }

    public BadJavaHomeException(String msg, Throwable t) {
        super(msg, t);
    }
}
