/*
 * What a blob store knows about one blob: its id, its last-modified (or last-accessed) time in
 * milliseconds and its length in bytes. Value object: equal when all three fields are equal.
 */
package com.ibm.uclab.csrepl.blobstore;

import java.util.Objects;
import java.util.UUID;

public final class BlobMetadata {
    private final UUID id;
    private final long lastModified;
    private final long length;

    public BlobMetadata(UUID id, long lastModified, long length) {
        this.id = Objects.requireNonNull(id);
        this.lastModified = lastModified;
        this.length = length;
    }

    public UUID getId() {
        return id;
    }

    public long getLastModified() {
        return lastModified;
    }

    public long getLength() {
        return length;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BlobMetadata)) {
            return false;
        }
        BlobMetadata other = (BlobMetadata) o;
        return id.equals(other.id) && lastModified == other.lastModified && length == other.length;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, lastModified, length);
    }

    @Override
    public String toString() {
        return String.format("BlobMetadata[id=%s lastModified=%d length=%d]", id, lastModified, length);
    }
}
