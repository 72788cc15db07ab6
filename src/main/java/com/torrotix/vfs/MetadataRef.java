/*
 * Where the metadata of one path entry lies in the file store: in the stored file named by a hash,
 * at a byte offset and with a length, so one metadata file can hold the metadata of many entries.
 */
package com.torrotix.vfs;

import com.torrotix.vfs.common.Hash;

/**
 * Immutable reference to a slice of a stored metadata file.
 */
public final class MetadataRef {

    private final Hash metadataHash;
    private final long metadataOffset;
    private final int metadataLength;

    public MetadataRef(Hash metadataHash, long metadataOffset, int metadataLength) {
        if (metadataHash == null) {
            throw new NullPointerException("metadataHash");
        }
        if (metadataOffset < 0) {
            throw new IllegalArgumentException("metadataOffset < 0: " + metadataOffset);
        }
        if (metadataLength < 0) {
            throw new IllegalArgumentException("metadataLength < 0: " + metadataLength);
        }
        this.metadataHash = metadataHash;
        this.metadataOffset = metadataOffset;
        this.metadataLength = metadataLength;
    }

    /**
     * @return the hash naming the stored metadata file
     */
    public Hash getMetadataHash() {
        return metadataHash;
    }

    /**
     * @return the byte offset of the metadata in that file
     */
    public long getMetadataOffset() {
        return metadataOffset;
    }

    /**
     * @return the length in bytes of the metadata
     */
    public int getMetadataLength() {
        return metadataLength;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MetadataRef)) {
            return false;
        }
        MetadataRef other = (MetadataRef) obj;
        return metadataHash.equals(other.metadataHash)
                && metadataOffset == other.metadataOffset
                && metadataLength == other.metadataLength;
    }

    @Override
    public int hashCode() {
        return (metadataHash.hashCode() * 31 + Long.hashCode(metadataOffset)) * 31 + metadataLength;
    }

    @Override
    public String toString() {
        return metadataHash + "@" + metadataOffset + "+" + metadataLength;
    }
}
