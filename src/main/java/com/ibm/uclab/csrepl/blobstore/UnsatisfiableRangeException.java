/*
 * A requested byte range lies wholly past the end of the blob. Carries the blob's real length
 * (negative when unknown) so a 416 answer can name it.
 */
package com.ibm.uclab.csrepl.blobstore;

import java.io.IOException;

public class UnsatisfiableRangeException extends IOException {
    private static final long serialVersionUID = 1L;

    private final long actualBlobLength;

    public UnsatisfiableRangeException(String message, long actualBlobLength) {
        super(message);
        this.actualBlobLength = actualBlobLength;
    }

    public long getActualBlobLength() {
        return actualBlobLength;
    }
}
