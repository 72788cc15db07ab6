/*
 * Thrown by ArchiveLimits when an entry's declared or counted uncompressed-to-compressed size
 * ratio exceeds its maximum ratio.
 */
package com.torrotix.commons.util.archives;

public class UnsafeCompressionRatioException extends UnsafeArchiveException {
    private static final long serialVersionUID = 1L;

    public UnsafeCompressionRatioException() {
        super();
    }
    
    public UnsafeCompressionRatioException(String message) {
        super(message);
    }
}
