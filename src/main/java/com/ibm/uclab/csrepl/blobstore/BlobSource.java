/*
 * A remote place a local blob store can copy a missing blob from during replication.
 */
package com.ibm.uclab.csrepl.blobstore;

import com.ibm.uclab.csrepl.http.range.ByteRange;

import java.io.IOException;
import java.util.UUID;

public interface BlobSource {
    /**
     * Opens the blob, or the given range of it when range is non-null; null when the source has
     * no such blob.
     */
    OpenBlobResponse openBlob(UUID id, ByteRange range) throws IOException;
}
