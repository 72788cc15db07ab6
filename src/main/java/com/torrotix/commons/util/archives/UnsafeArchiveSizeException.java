/*
 * Thrown by ArchiveLimits.countBytes when the total, per-entry or declared entry byte count is
 * exceeded.
 */
package com.torrotix.commons.util.archives;

public class UnsafeArchiveSizeException extends UnsafeArchiveException {
    private static final long serialVersionUID = 1L;

    public UnsafeArchiveSizeException() {
        super();
    }
    
    public UnsafeArchiveSizeException(String message) {
        super(message);
    }
}
