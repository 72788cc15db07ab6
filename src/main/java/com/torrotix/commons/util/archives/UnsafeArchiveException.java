package com.torrotix.commons.util.archives;

import java.io.IOException;

/**
 * Base exceptions for problems that accumulate with the bytes that have been read so far in 
 * processing an archive. These are for to prevent consuming unsafe amounts of memory
 * or disk space to unpack or scan an archive. 
 *
 */
public abstract class UnsafeArchiveException extends IOException {
    /**
     * Abstract, so callers catch this type to handle every limit breach at once. Path errors are a
     * separate type.
     */
    private static final long serialVersionUID = 1L;

    public UnsafeArchiveException() {
        super();
    }
    
    public UnsafeArchiveException(String message) {
        super(message);
    }
}
