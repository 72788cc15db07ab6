/*
 * Stages file content into one directory on disk, naming each staged copy by the SHA-256 hex value
 * of its bytes, so identical content staged under different paths ends up in one file. Two maps
 * keyed by logical path record the staged file and its hash, and both change together under the
 * instance lock. Every method except delete first checks a one-way deleted flag, so once delete()
 * has run, any further call throws IllegalStateException.
 */
package com.torrotix.vfs.store;

import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.IO;
import com.torrotix.vfs.common.Hash;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * A staging directory which will, if a reference to a file to be staged is given,
 *     copy (or move) the underlying data file into the staging directory.
 */
public class CopyingStagingDirectory implements StagingDirectory {
    private static final Logger log = Logger.getLogger(CopyingStagingDirectory.class);

    private final File directory;
    /**
     * Maps a logical path to its staged file; several paths may point at the same hash-named file.
     */
    private final Map<String, File> fileMap = new HashMap<>();
    private final Map<String, Hash> hashMap = new HashMap<>();
    /**
     * Set once by delete() and never cleared; every other method checks it first.
     */
    private AtomicBoolean deleted = new AtomicBoolean(false);
    
    
    /**
     * Constructor
     * 
     * @param directory the directory holding the staged files
     */
    CopyingStagingDirectory(File directory) { // no null or exists checks
        this.directory = directory;
    }
    
    @Override
    public synchronized Hash stageFileContent(String path, InputStream in) 
    throws IOException, NoSuchAlgorithmException {
        // A negative length tells the three-argument form to copy the stream to end of input
        // without checking its size.
        return stageFileContent(path, in, -1);
    }
    
    @Override
    public synchronized Hash stageFileContent(String path, InputStream in, long length) 
    throws IOException, NoSuchAlgorithmException {
        checkDeleted();

        // Content is first written under a random name, because the hash-derived name is only
        // known after the whole stream has been read and digested.
        File file = new File(directory, UUID.randomUUID().toString()); 
        directory.mkdirs();
        
        Hash hash;
        File target;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            if (length >= 0) {
                // The return value counts the bytes still unread; for example, length 100 with a
                // 60-byte stream leaves 40, and staging fails.
                long remaining = IO.copyAndDigest(in, file, length, new MessageDigest[]{digest});
                if (remaining > 0) {
                    throw new IOException("EOF before reading " + length + " bytes. " 
                        + remaining + " bytes not read.");
                }
            } else {
                IO.copyAndDigest(in, file, new MessageDigest[]{digest});
            }
            hash = Hash.hashForMessageDigest(digest);
            target = new File(directory, hash.getValue());
            // Renaming to the hash value means staging identical content twice ends with a single
            // file.
            IO.move(file, target);
        }
        finally {
            // Runs on success and failure alike: after a successful move the temporary name no
            // longer exists, and after an error the partly written file is removed.
            if (file.exists()) {
                IO.delete(file);
            }
        }
        
        // The maps are only updated once the file is in place, so a failed stage leaves no entry.
        fileMap.put(path, target);
        hashMap.put(path, hash);
        return hash;
    }

    @Override
    public synchronized void stageFile(String path, Hash hash, File file) 
    throws IOException, NoSuchAlgorithmException {
        checkDeleted();

        File target = new File(directory, hash.getValue()); 
        File copy = new File(directory, UUID.randomUUID().toString());
        IO.copy(file, copy);

        // The copy is hashed again rather than trusting the caller's hash; on a mismatch the copy
        // is deleted before throwing, so no entry is recorded.
        Hash calculatedHash = Hash.hashForFile(copy, "SHA-256");
        if (!hash.equals(calculatedHash)) {
            FileUtils.deleteFile(copy);
            throw new IllegalArgumentException("Computed hash '" + calculatedHash
                    + "' of '" + file + "' does not match expected '" + hash + "'.");
        }
        IO.move(copy, target);

        fileMap.put(path, target);
        hashMap.put(path, calculatedHash);
    }

    @Override
    public synchronized void unstageFile(String path) {
        checkDeleted();
        
        File file = fileMap.get(path);
        // Unknown paths are ignored.
        if (file != null) {
            fileMap.remove(path);
            hashMap.remove(path);
            if (!fileMap.containsValue(file)) {
                FileUtils.deleteFile(file);
            }
        }
    }
    
    @Override
    public synchronized String[] getStagedPaths() {
        checkDeleted();

        // Returns a snapshot array that later staging does not change.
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
        // getAndSet ensures the directory removal is attempted at most once, even across repeated
        // calls; a failed removal is only logged, and the instance still counts as deleted.
        if (!deleted.getAndSet(true)) {
            try {
                IO.delete(directory);
            } catch (IOException e) {
                log.warn("Unable to delete working directory '" + directory + "'.");
                if (log.isDebugEnabled()) {
                    log.debug("STACKTRACE: " + e, e);
                }
            }
        }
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
