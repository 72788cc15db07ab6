/*
 * Wraps an in-memory byte array as metadata, exposing its SHA-256 hash, its length and fresh
 * streams over the bytes.
 */
package com.torrotix.vfs;

import com.torrotix.vfs.common.Hash;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

public class ByteArrayMetadata implements Metadata {
    private final byte[] bytes;
    private final Hash hash;


    public ByteArrayMetadata(byte[] bytes)
            throws NoSuchAlgorithmException, IOException {

        // Copies the caller's array so later changes to it cannot make the bytes differ from the
        // hash computed once below.
        this.bytes = new byte[bytes.length];
        System.arraycopy(bytes, 0, this.bytes, 0, bytes.length);
        this.hash = Hash.hashForInputStream(getInputStream(), "SHA-256");
    }


    @Override
    public Hash getHash() {
        return this.hash;
    }


    @Override
    public InputStream getInputStream() throws IOException {
        return new ByteArrayInputStream(this.bytes);
    }


    @Override
    public long getLength() {
        return this.bytes.length;
    }
}
