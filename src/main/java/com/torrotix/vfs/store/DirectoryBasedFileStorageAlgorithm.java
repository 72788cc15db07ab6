/*
 * Maps a hash to a relative path two directory levels deep, which spreads stored files across many
 * directories.
 */
package com.torrotix.vfs.store;

import com.torrotix.vfs.common.Hash;

import java.io.File;

/**
 * Creates a tree of directories with the first two hash digits and next two hash digits in
 * two separate nested layers of directories, with the underlying file named with the full hash.
 */
public class DirectoryBasedFileStorageAlgorithm implements FileStorageAlgorithm {


    @Override
    public String getPath(Hash hash) {
        // Requires a hash value of at least four characters; for value abcdef... the path is
        // ab/cd/abcdef..., joined with the platform separator.
        String first = hash.getValue().substring(0, 2);
        String second = hash.getValue().substring(2, 4);
        String path = first + File.separator + second + File.separator + hash.getValue();
        return path;
    }

}
