/*
 * Uses the full hash value as the relative path, so every stored file sits directly in the base
 * directory.
 */
package com.torrotix.vfs.store;

import com.torrotix.vfs.common.Hash;

/**
 * All files are stored in a single flat, flat filesystem. The file is saved with its hash as the
 * filename.
 */
public class FlatFileStorageAlgorithm implements FileStorageAlgorithm {


    @Override
    public String getPath(Hash hash) {
        return hash.getValue();
    }

}
