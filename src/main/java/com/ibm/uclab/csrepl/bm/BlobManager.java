/*
 * The server's view of blob storage: adds, reads and removes blobs in the local blob store. openBlob
 * may look beyond the local store where replication is set up; openBlobLocal never does.
 */
package com.ibm.uclab.csrepl.bm;

import com.ibm.uclab.csrepl.blobstore.BlobInputSource;
import com.ibm.uclab.csrepl.blobstore.OpenBlobResponse;
import com.ibm.uclab.csrepl.http.range.ByteRange;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public interface BlobManager {
    /** The id of the server this manager belongs to. */
    UUID getId();

    UUID addBlob(InputStream in) throws IOException;

    UUID addBlob(BlobInputSource in) throws IOException;

    /** The whole blob, or null when it cannot be found. */
    InputStream openBlob(UUID blobId) throws IOException;

    /** The blob or the given range of it, or null when it cannot be found. */
    OpenBlobResponse openBlob(UUID blobId, ByteRange range) throws IOException;

    /** As openBlob, but from the local store only. */
    OpenBlobResponse openBlobLocal(UUID blobId, ByteRange range) throws IOException;

    boolean hasBlobLocal(UUID blobId) throws IOException;

    void removeBlobLocal(UUID blobId) throws IOException;

    /** Bytes the blob takes up locally, or -1 when it is not stored locally. */
    long estimateDiskUsage(UUID blobId) throws IOException;

    void start();

    void stop();
}
