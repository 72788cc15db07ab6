/*
 * A piece of metadata content to be stored: its content hash, its length and its bytes.
 */
package com.torrotix.vfs;

import com.torrotix.vfs.common.Hash;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stored metadata content.
 */
public interface Metadata {

    /**
     * @return the hash of the content
     */
    public Hash getHash();

    /**
     * @return a new stream over the content, to be closed by the caller
     */
    public InputStream getInputStream() throws IOException;

    /**
     * @return the length of the content in bytes
     */
    public long getLength();
}
