/*
 * Holds the files of one FileStore transaction until they are committed into the store: each
 * staged file is known by the logical path it was staged under and by its SHA-256 content hash.
 * Once delete() has run the directory is unusable.
 */
package com.torrotix.vfs.store;

import com.torrotix.vfs.common.Hash;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

/**
 * Files staged for a transaction, by logical path.
 */
public interface StagingDirectory {

    /**
     * Stages the content of a stream, read to its end.
     *
     * @return the SHA-256 hash of the content
     */
    public Hash stageFileContent(String path, InputStream in)
    throws IOException, NoSuchAlgorithmException;

    /**
     * Stages exactly length bytes of a stream (all of it when length is negative).
     *
     * @return the SHA-256 hash of the content
     * @throws IOException also when the stream ends before length bytes
     */
    public Hash stageFileContent(String path, InputStream in, long length)
    throws IOException, NoSuchAlgorithmException;

    /**
     * Stages a file whose content hash is known.
     */
    public void stageFile(String path, Hash hash, File file)
    throws IOException, NoSuchAlgorithmException;

    /**
     * Removes a staged path; nothing happens if it is not staged.
     */
    public void unstageFile(String path);

    /**
     * @return the logical paths staged so far
     */
    public String[] getStagedPaths();

    /**
     * @return the file holding the content staged under the path, or null
     */
    public File getStagedFile(String path);

    /**
     * @return the content hash of the path, or null when it is not staged
     */
    public Hash getHash(String path);

    /**
     * Discards the staging directory and what it holds.
     */
    public void delete();
}
