package com.torrotix.commons.util.archives;

/**
 * Thrown when an archive has more entries than allowed.
 */
public class UnsafeArchiveEntryCountException extends UnsafeArchiveException {
    /**
     * Thrown by startEntry as soon as the entry count passes maxEntries.
     */
    private static final long serialVersionUID = 1L;

    public UnsafeArchiveEntryCountException() {
        super();
    }
    
    public UnsafeArchiveEntryCountException(String message) {
        super(message);
    }
}
