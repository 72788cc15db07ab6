/*
 * Collects the values of a PathEntry; build() hands the whole builder to the PathEntry
 * constructor, which reads the package-private fields. Setting a file store makes the entry load
 * its remaining metadata (type, length, time, link, permissions, extra hashes) from the store
 * through the metadata reference, which must then be set too.
 */
package com.torrotix.vfs;

import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.vfs.common.Hash;
import com.torrotix.vfs.store.FileStore;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PathEntryBuilder {

    ChangeSet changeSet;
    String path;
    Hash contentHash;
    FileType type;
    Charset charset;
    long length;
    Long lastModified;
    String linkPath;
    MetadataRef metadataRef;
    Set<?> permissionViews;
    FileStore fileStore;
    int version;
    /** Only appended to: additionalHashes adds to the list. */
    List<Hash> additionalHashes = new ArrayList<Hash>();

    public PathEntryBuilder changeSet(ChangeSet changeSet) {
        this.changeSet = changeSet;
        return this;
    }

    public PathEntryBuilder path(String path) {
        this.path = path;
        return this;
    }

    public PathEntryBuilder contentHash(Hash contentHash) {
        this.contentHash = contentHash;
        return this;
    }

    public PathEntryBuilder type(FileType type) {
        this.type = type;
        return this;
    }

    public PathEntryBuilder charset(Charset charset) {
        this.charset = charset;
        return this;
    }

    public PathEntryBuilder length(long length) {
        this.length = length;
        return this;
    }

    public PathEntryBuilder lastModified(Long lastModified) {
        this.lastModified = lastModified;
        return this;
    }

    public PathEntryBuilder linkPath(String linkPath) {
        this.linkPath = linkPath;
        return this;
    }

    public PathEntryBuilder metadataRef(MetadataRef metadataRef) {
        this.metadataRef = metadataRef;
        return this;
    }

    public PathEntryBuilder permissionViews(Set<?> permissionViews) {
        this.permissionViews = permissionViews;
        return this;
    }

    public PathEntryBuilder fileStore(FileStore fileStore) {
        this.fileStore = fileStore;
        return this;
    }

    public PathEntryBuilder version(int version) {
        this.version = version;
        return this;
    }

    /**
     * A null list is ignored; the elements are copied.
     */
    public PathEntryBuilder additionalHashes(List<Hash> additionalHashes) {
        if (additionalHashes != null) {
            this.additionalHashes.addAll(additionalHashes);
        }
        return this;
    }

    /**
     * @throws IOException when a file store is set and the metadata cannot be read from it
     */
    public PathEntry build() throws IOException {
        if (fileStore != null && metadataRef == null) {
            throw new IllegalStateException("A metadata reference is needed to load metadata from the file store");
        }
        return new PathEntry(this);
    }
}
