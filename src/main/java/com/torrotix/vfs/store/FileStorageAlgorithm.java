/*
 * Decides where below a FileStore's base directory the file for a hash lives.
 */
package com.torrotix.vfs.store;

import com.torrotix.vfs.common.Hash;

/**
 * Maps a hash to the relative path of its file in a {@link FileStore}.
 */
public interface FileStorageAlgorithm {

    /**
     * @param hash the content hash
     * @return the path, relative to the store's base directory, of the file holding that content
     */
    public String getPath(Hash hash);
}
