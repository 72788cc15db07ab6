/*
 * Records references to files where they already lie instead of copying them, keeping a
 * path-to-file map and a path-to-hash map under the instance lock. Only stageFile is supported,
 * and stream-based staging always throws UnsupportedOperationException. As in the copying variant,
 * a one-way deleted flag makes every later call except delete fail.
 */
package com.torrotix.vfs.store;

import com.torrotix.commons.util.Check;
import com.torrotix.vfs.common.Hash;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A staging directory which does not move the file to be staged.
 * 
 * References to the staged files are stored internally (from path to file object reference),
 *      to allow the contents to be read in later.
 */
public class NonCopyingStagingDirectory implements StagingDirectory {

    private final Map<String, File> fileMap = new HashMap<>();
    private final Map<String, Hash> hashMap = new HashMap<>();
    private AtomicBoolean deleted = new AtomicBoolean(false);


    /**
     * Constructor
     */
    NonCopyingStagingDirectory() {
    }

    @Override
    public synchronized Hash stageFileContent(String path, InputStream in)
            throws IOException, NoSuchAlgorithmException {
        return stageFileContent(path, in, -1);
    }

    @Override
    public synchronized Hash stageFileContent(String path, InputStream in, long length)
            throws IOException, NoSuchAlgorithmException {
        // Throws without checking the deleted flag, so it fails the same way before and after
        // delete().
        throw new UnsupportedOperationException("NonCopyingStagingDirectory only works with "
                + "files from their original location. Streams are not supported.");
    }

    @Override
    public synchronized void stageFile(String path, Hash hash, File file)
            throws IOException, NoSuchAlgorithmException {
        checkDeleted();
        // The recorded hash is computed from the file in its original place; since nothing is
        // copied, later reads see whatever the file holds at that time.
        Hash calculatedHash = Hash.hashForFile(file, "SHA-256");

        fileMap.put(path, file);
        hashMap.put(path, calculatedHash);
    }

    @Override
    public synchronized void unstageFile(String path) {
        checkDeleted();

        // Only the references are dropped; the original file stays on disk.
        File file = fileMap.get(path);
        if (file != null) {
            fileMap.remove(path);
            hashMap.remove(path);
        }
    }

    @Override
    public synchronized String[] getStagedPaths() {
        checkDeleted();

        return fileMap.keySet().toArray(new String[0]);
    }

    @Override
    public synchronized File getStagedFile(String path) {
        checkDeleted();

        return fileMap.get(path);
    }

    @Override
    public synchronized Hash getHash(String path) {
        checkDeleted();

        Check.nonNull(path, "path");
        return hashMap.get(path);
    }

    @Override
    public synchronized void delete() {
        // Only sets the flag; the referenced files are left in place because they were never
        // copied here.
        deleted.set(true);
    }

    /**
     * @throws IllegalStateException if delete() has been called
     */
    private void checkDeleted() {
        if (deleted.get()) {
            throw new IllegalStateException("Staging directory already deleted.");
        }
    }
}
