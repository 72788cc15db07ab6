package com.torrotix.vfs;

/**
 * Constants used for storing and retrieving Manifest Metadata, PathEntry
 * records, Change Sets, and Repositories in file storage.
 */
public final class StorageConstants {
    /**
     * HASH_ALGORITHM is a secure, widely-supported algorithm used for generating
     * the names of files in file storage
     */
    public static final String HASH_ALGORITHM = "SHA-256";

    /**
     * Do not instantiate a Constants object.  It is a purely static class.
     */
    private StorageConstants() {}
}
