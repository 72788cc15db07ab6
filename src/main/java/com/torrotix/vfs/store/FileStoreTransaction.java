/*
 * One unit of work against a FileStore: content is staged first (in the transaction's own
 * StagingDirectory) and only commit() puts it into the store, each file under the location its
 * hash maps to. Content the store already holds is not written again. A file is first copied next
 * to its final place and then moved onto it, so the store never shows a partly written file.
 * After commit() or rollback() the staging directory is gone and the transaction is finished;
 * any further call throws IllegalStateException.
 */
package com.torrotix.vfs.store;

import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.IO;
import com.torrotix.vfs.common.Hash;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * A transaction adding files to a {@link FileStore}.
 */
public class FileStoreTransaction {

    private static final Logger log = Logger.getLogger(FileStoreTransaction.class);

    private final FileStore fileStore;
    private final StagingDirectory stagingDirectory;
    private boolean finished;

    FileStoreTransaction(FileStore fileStore, StagingDirectory stagingDirectory) {
        Check.nonNull(fileStore, "fileStore");
        Check.nonNull(stagingDirectory, "stagingDirectory");
        this.fileStore = fileStore;
        this.stagingDirectory = stagingDirectory;
    }

    public FileStore getFileStore() {
        return fileStore;
    }

    public synchronized StagingDirectory getStagingDirectory() {
        checkActive();
        return stagingDirectory;
    }

    /**
     * Stages the content of the stream under the path.
     *
     * @return the SHA-256 hash of the content
     */
    public synchronized Hash stageFileContent(String path, InputStream in)
    throws IOException, NoSuchAlgorithmException {
        checkActive();
        return stagingDirectory.stageFileContent(path, in);
    }

    /**
     * Stages exactly length bytes of the stream under the path.
     *
     * @return the SHA-256 hash of the content
     */
    public synchronized Hash stageFileContent(String path, InputStream in, long length)
    throws IOException, NoSuchAlgorithmException {
        checkActive();
        return stagingDirectory.stageFileContent(path, in, length);
    }

    /**
     * Stages a file with a known content hash under the path.
     */
    public synchronized void stageFile(String path, Hash hash, File file)
    throws IOException, NoSuchAlgorithmException {
        checkActive();
        stagingDirectory.stageFile(path, hash, file);
    }

    public synchronized void unstageFile(String path) {
        checkActive();
        stagingDirectory.unstageFile(path);
    }

    /**
     * Puts every staged file into the store and ends the transaction.
     *
     * @return the hashes of the files committed, one per staged path
     * @throws TransactionException if a file cannot be stored; files stored before the failure
     * stay in the store (content addressed, they do no harm), and the transaction is ended
     */
    public synchronized List<Hash> commit() throws TransactionException {
        checkActive();
        List<Hash> result = new ArrayList<Hash>();
        try {
            for (String path : stagingDirectory.getStagedPaths()) {
                Hash hash = stagingDirectory.getHash(path);
                File staged = stagingDirectory.getStagedFile(path);
                store(hash, staged);
                result.add(hash);
            }
        }
        catch (IOException e) {
            throw new TransactionException("Unable to commit transaction: " + e.getMessage(), e);
        }
        finally {
            finish();
        }
        return result;
    }

    /**
     * Discards everything staged and ends the transaction.
     */
    public synchronized void rollback() {
        checkActive();
        finish();
    }

    public synchronized boolean isFinished() {
        return finished;
    }

    private void store(Hash hash, File staged) throws IOException {
        File target = fileStore.getFile(hash);
        if (target.exists()) {
            if (log.isDebugEnabled()) {
                log.debug("Content " + hash + " already stored");
            }
            return;
        }
        File temp = new File(target.getParentFile(), target.getName() + "-" + UUID.randomUUID());
        try {
            IO.copy(staged, temp);
            IO.move(temp, target);
        }
        finally {
            if (temp.exists()) {
                IO.delete(temp);
            }
        }
    }

    private void finish() {
        finished = true;
        stagingDirectory.delete();
    }

    private void checkActive() {
        if (finished) {
            throw new IllegalStateException("Transaction already finished.");
        }
    }
}
