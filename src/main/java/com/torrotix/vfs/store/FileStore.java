/*
 * Maps each content hash to a file below a base directory through a pluggable path algorithm, and
 * opens transactions that each get their own staging directory from the factory. getFile is the
 * single lookup from hash to location, and getFileBytes reads a slice of a stored file through
 * that same lookup. The algorithm, base directory and factory are fixed at construction, so all
 * lookups and transactions of one store share the same layout.
 */
package com.torrotix.vfs.store;

import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.IO;
import com.torrotix.vfs.common.Hash;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * <p>A file storage system holding one file per object below a base directory. The location
 *      of each file is determined by the given {@link FileStorageAlgorithm}.</p>
 */
public class FileStore {

    private final FileStorageAlgorithm algorithm;
    private final File baseDirectory;
    private final StagingDirectoryFactory stagingDirFactory;

    /**
     * Constructor
     */
    public FileStore(FileStorageAlgorithm algorithm, File baseDirectory,
            StagingDirectoryFactory stagingDirFactory) {
        if (algorithm == null) {
            throw new IllegalArgumentException("FileStorageAlgorithm of FileStorage can not be null.");
        }
        if (baseDirectory == null) {
            throw new IllegalArgumentException("Base directory of FileStorage can not be null.");
        }
        // All three collaborators are required; a null argument fails construction.
        Check.nonNull(stagingDirFactory, "StagingDirectoryFactory");
        this.algorithm = algorithm;
        this.baseDirectory = baseDirectory;
        this.stagingDirFactory = stagingDirFactory;
    }

    /**
     * Creates a new transaction against this file store, backed by a new staging directory.
     */
    public FileStoreTransaction beginTransaction() throws TransactionException {
        try {
            StagingDirectory sd = stagingDirFactory.createStagingDirectory();
            return new FileStoreTransaction(this, sd);
        }
        catch (IOException e) {
            // Only the message of the IOException is carried into the TransactionException; the
            // original exception is not attached.
            throw new TransactionException("Unable to create a transaction: " + e.getMessage());
        }
    }

    /**
     * Gets the underlying file for a hash. This file may not exist.
     * 
     * @param hash must be valid in the issued FileStorageAlgorithm.
     * @return file defined by this hash, which may not exist yet.
     */
    public File getFile(Hash hash) {
        String path = algorithm.getPath(hash);
        File file = new File(baseDirectory, path);
        // FileUtils.assertDirectory is applied to the parent before returning, whether or not the
        // file itself exists yet.
        FileUtils.assertDirectory(file.getParentFile());
        return file;
    }
    
    /**
     * Reads up to numBytes bytes of the file for the hash, starting at offset.
     */
    public byte[] getFileBytes(Hash hash, long offset, int numBytes) throws IOException {
        File file = getFile(hash);
        // Try-with-resources closes the stream on every path; a missing file surfaces as
        // FileNotFoundException from the constructor.
        try (FileInputStream in = new FileInputStream(file)) {
            long skipped = 0;
            while (skipped < offset && offset > 0) {
                long n = in.skip(offset - skipped);
                if (n <= 0) {
                    break;
                }
                skipped += n;
            }
            // numBytes only sizes the initial buffer; fewer bytes come back if the file ends
            // first.
            ByteArrayOutputStream out = new ByteArrayOutputStream(numBytes);
            IO.copy(in, out, numBytes);
            return out.toByteArray();
        }
        catch (IOException e) {
            throw e;
        }
    }
    
    /**
     * Currently does nothing.
     */
    public void scheduleForDeletion(Hash hash) {
    }
}
