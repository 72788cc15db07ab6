/*
 * Thrown by ArchiveLimits.getSafePath when an archive entry path fails the safety check.
 */
package com.torrotix.commons.util;

import java.io.IOException;

public class UnsafePathException 
extends IOException {
    private static final long serialVersionUID = 1L;

    public UnsafePathException() {
        super();
    }
    
    public UnsafePathException(String message) {
        super(message);
    }
}
