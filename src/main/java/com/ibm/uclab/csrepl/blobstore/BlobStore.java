/*
 * Keeps blobs: immutable byte sequences named by random UUIDs. A blob is added once, read whole or
 * by byte range, and removed; the local store can also copy blobs from a replication source and
 * prune blobs not accessed since a given time.
 */
package com.ibm.uclab.csrepl.blobstore;

import com.ibm.uclab.csrepl.http.range.ByteRange;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public interface BlobStore {
    /**
     * Stores the stream's content as a new blob and returns its id; the stream is read to its end
     * but not closed.
     */
    UUID addBlob(InputStream in) throws IOException;

    UUID addBlob(BlobInputSource in) throws IOException;

    /**
     * The blob's whole content, or null when there is no such blob.
     */
    InputStream openBlob(UUID id) throws IOException;

    /**
     * The blob's content, or the given range of it when range is non-null; null when there is no
     * such blob. A range past the end throws UnsatisfiableRangeException.
     */
    OpenBlobResponse openBlob(UUID id, ByteRange range) throws IOException;

    /**
     * Id, time and length of the blob, or null when there is no such blob.
     */
    BlobMetadata getBlobMeta(UUID id) throws IOException;

    Iterable<BlobMetadata> getAllBlobMeta() throws IOException;

    boolean hasBlob(UUID id) throws IOException;

    /**
     * Starts copying the blob from the source in the background unless it is present or already
     * being copied; true when a copy was started.
     */
    boolean startReplication(UUID id, BlobSource source) throws IOException;

    /**
     * Copies the blob from the source and returns when done; true when the blob was copied, false
     * when it was already present or the source has no such blob.
     */
    boolean replicate(UUID id, BlobSource source) throws IOException;

    void removeBlob(UUID id) throws IOException;

    /**
     * Removes the blob only if it was not accessed after expectedLastAccessed; true when removed.
     */
    boolean pruneBlob(UUID id, long expectedLastAccessed) throws IOException;

    /**
     * Bytes the blob takes up, or -1 when there is no such blob.
     */
    long estimateDiskUsage(UUID id) throws IOException;

    void start();

    void stop();
}
