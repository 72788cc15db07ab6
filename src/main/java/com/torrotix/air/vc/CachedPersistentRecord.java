/*
 * Holds an immutable, serializable snapshot of one version of a path: its path, relative version,
 * raw data bytes, commit number and deleted flag. The path is kept as a char array and getPath
 * builds a new String from it on every call. getData wraps the stored bytes in a fresh stream, so
 * every caller reads from the start.
 */
package com.torrotix.air.vc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;

/**
 * A record tracking current version information for a single file.
 */
class CachedPersistentRecord
implements Serializable {
    /**
     * For Java serialization compatibility - changes to the class definition
     * must increment this number.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The path to the object - unique across the entire virtual filesystem.
     */
    private final char[] path;

    /**
     * The version number, relative to the path.  Starts at zero.
     */
    private final int relativeVersion;

    /**
     * The data associated to this version.  Might not exist, in the case
     * of a delete record.
     */
    private final byte[] data;

    /**
     * The commit number that created this version of the object.
     */
    private final long commit;

    /**
     * The deleted flag of the record.
     */
    private final boolean deleted;

    /**
     * CTOR
     * @param  path             the path
     * @param  relativeVersion  the version
     * @param  data             the data
     * @param  commit  the commit
     * @param  deleted  the deletion status of the file
     */
    CachedPersistentRecord(
            String path,
            int relativeVersion,
            byte[] data,
            long commit,
            boolean deleted) {
        // Calls toCharArray on the argument, so a null path throws NullPointerException here.
        this.path = path.toCharArray();
        this.relativeVersion = relativeVersion;
        // The array reference is stored as passed, so later changes the caller makes to that array
        // show through getData.
        this.data = data;
        this.commit = commit;
        this.deleted = deleted;
    }

    /**
     * @return  the path
     */
    String getPath() {
        return new String(path);
    }

    /**
     * @return  the version
     */
    int getRelativeVersion() {
        return this.relativeVersion;
    }

    /**
     * @return  the persisted data
     */
    InputStream getData() {
        // Each call returns a new stream positioned at offset zero. A null data array, as a delete
        // record may carry, makes the ByteArrayInputStream constructor throw NullPointerException.
        return new ByteArrayInputStream(data);
    }

    /**
     * @return the commit number
     */
    long getCommit() {
        return this.commit;
    }

    /**
     * @return the deleted ? true : false
     */
    boolean isDeleted() {
        return this.deleted;
    }
}
