/*
 * Wraps a ZipInputStream so each entry header passes through an ArchiveLimits object, whose
 * returned name replaces the entry's own, and each chunk of decompressed bytes is reported to it.
 */
package com.torrotix.commons.util;

import com.torrotix.commons.util.archives.ArchiveLimits;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A ZipInputStream that enforces archive limits.
 */
class IOZipInputStream extends ZipInputStream {
    private ArchiveLimits limits;
    
    protected IOZipInputStream(InputStream in, ArchiveLimits limits) {
        super(in);
        this.limits = limits;
    }
    
    /**
     * @see java.util.zip.ZipInputStream#getNextEntry()
     */
    @Override
    public ZipEntry getNextEntry() throws IOException {
        ZipEntry zipEntry = super.getNextEntry();
        // At the end of the archive, null is returned without consulting the limits.
        if (zipEntry == null) {
            return zipEntry;
        }
        String name = limits.startEntry(zipEntry);
        return new NamedZipEntry(zipEntry, name);
    }
    
    /**
     * @see java.util.zip.InflaterInputStream#read()
     */
    @Override
    public int read() throws IOException {
        // A one-byte buffer lets single reads reuse the array path below.
        byte[] single = new byte[1];
        // Counting is done once, in read(byte[], int, int); the -1 end marker is not counted.
        int n = read(single, 0, 1);
        // Masking with 0xff maps the signed byte to 0..255, so a data byte of 0xFF is not mistaken
        // for -1.
        return n == -1 ? -1 : (single[0] & 0xff);
    }
    
    /**
     * @see java.util.zip.InflaterInputStream#read(byte[], int, int)
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int nBytes = super.read(b, off, len);
        if (nBytes < 0) {
            return nBytes;
        }
        limits.countBytes(nBytes);
        return nBytes;
    }
    
    private static class NamedZipEntry extends ZipEntry {
        String name;
        public NamedZipEntry(ZipEntry e, String name) {
            // The copy constructor keeps the original's size, time and other fields; only getName
            // is overridden.
            super(e);
            this.name = name;
        }
        
        @Override
        public String getName() {
            return name;
        }
    }
}
