/*
 * Blob manager over one blob store, identified by the server's unique id. This server keeps no
 * replication peers, so every read is answered from the local store; start and stop pass through
 * to the store.
 */
package com.ibm.uclab.csrepl.bm;

import com.ibm.uclab.csrepl.blobstore.BlobInputSource;
import com.ibm.uclab.csrepl.blobstore.BlobStore;
import com.ibm.uclab.csrepl.blobstore.OpenBlobResponse;
import com.ibm.uclab.csrepl.http.range.ByteRange;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.UUID;

import org.apache.log4j.Logger;

public class BlobManagerImpl implements BlobManager {
    private static final Logger log = Logger.getLogger(BlobManagerImpl.class);

    private final UUID id;
    private final BlobStore store;

    public BlobManagerImpl(UUID id, BlobStore store) {
        this.id = Objects.requireNonNull(id);
        this.store = Objects.requireNonNull(store);
    }

    @Override
    public UUID getId() {
        return id;
    }

    public BlobStore getStore() {
        return store;
    }

    @Override
    public UUID addBlob(InputStream in) throws IOException {
        UUID blobId = store.addBlob(in);
        if (log.isDebugEnabled()) {
            log.debug("Added blob: id=" + blobId);
        }
        return blobId;
    }

    @Override
    public UUID addBlob(BlobInputSource in) throws IOException {
        UUID blobId = store.addBlob(in);
        if (log.isDebugEnabled()) {
            log.debug("Added blob: id=" + blobId + " source=" + in);
        }
        return blobId;
    }

    @Override
    public InputStream openBlob(UUID blobId) throws IOException {
        return store.openBlob(blobId);
    }

    @Override
    public OpenBlobResponse openBlob(UUID blobId, ByteRange range) throws IOException {
        return openBlobLocal(blobId, range);
    }

    @Override
    public OpenBlobResponse openBlobLocal(UUID blobId, ByteRange range) throws IOException {
        return store.openBlob(blobId, range);
    }

    @Override
    public boolean hasBlobLocal(UUID blobId) throws IOException {
        return store.hasBlob(blobId);
    }

    @Override
    public void removeBlobLocal(UUID blobId) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("Removing blob: id=" + blobId);
        }
        store.removeBlob(blobId);
    }

    @Override
    public long estimateDiskUsage(UUID blobId) throws IOException {
        return store.estimateDiskUsage(blobId);
    }

    @Override
    public void start() {
        store.start();
    }

    @Override
    public void stop() {
        store.stop();
    }
}
