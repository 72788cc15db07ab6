package com.torrotix.air.agent.javahome.archive;

import java.nio.file.Path;
import java.util.Objects;

/**
 * Extraction metadata for a directory that should be applied at the end of
 * the extraction operation, not immediately when the directory entry appears
 * in the archive.
 */
class SavedDirMetadata implements Comparable<SavedDirMetadata> {

    private final Path path;

    private final FileMetadata metadata;


    SavedDirMetadata(Path path, FileMetadata metadata) {
        this.path = Objects.requireNonNull(path);
        this.metadata = Objects.requireNonNull(metadata);
    }


    public void apply() {
        this.metadata.apply(this.path, false);
    }

    /**
     * Equality, hash and ordering all use only the path, so a set keeps at most one entry per
     * directory whatever its metadata.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj instanceof SavedDirMetadata) {
            SavedDirMetadata rhs = (SavedDirMetadata) obj;
            return path.equals(rhs.path);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }


    /**
     * Path order puts a parent before its children, e.g. "a" before "a/b".
     */
    @Override
    public int compareTo(SavedDirMetadata rhs) {
        return this.path.compareTo(rhs.path);
    }
}
