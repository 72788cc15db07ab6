/*
 * Adds items to an aggregate. The writer starts from the aggregate's table and appends the bytes
 * of new items to one new data file, created on the first stored byte, so each item is an offset
 * and a length in that file. An item with the same path as an existing one replaces it. Directory
 * items and metadata-only items store no bytes: for a metadata-only item the content is still read
 * to learn its length and hash. Each write returns the item as it sits in the table, so later
 * changes to it (times, permissions) are written too. close writes the table file; abort discards
 * the new data file and leaves the table file as it was.
 */
package com.torrotix.codestation2.common.aggregate;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.UUID;

import org.apache.commons.codec.binary.Hex;

public class AggregateWriter {
    private static final int BUFFER_SIZE = 64 * 1024;

    private final Aggregate aggregate;
    private final ItemTableRW table;

    private File dataFile;
    private OutputStream dataOut;
    private long dataLength;
    private boolean modified;
    private boolean closed;

    AggregateWriter(Aggregate aggregate, ItemTableRW table) {
        this.aggregate = aggregate;
        this.table = table;
    }

    public boolean isMetaOnly() {
        return table.isMetaOnly();
    }

    public void setMetaOnly(boolean metaOnly) {
        if (table.isMetaOnly() != metaOnly) {
            table.setMetaOnly(metaOnly);
            modified = true;
        }
    }

    /**
     * Writes an item of the given raw type (high bit for metadata-only) with the stream's content;
     * null content stores no bytes. With a digester, the item's hash is the lower-case hex digest
     * of the content.
     */
    public AggregateItem write(int type, String path, InputStream content, MessageDigest digester)
            throws IOException {
        return write(new AggregateItemMeta(type, path), content, digester);
    }

    public AggregateItem write(AggregateItemMeta meta, InputStream content, MessageDigest digester)
            throws IOException {
        assertOpen();
        AggregateItem item = new AggregateItem(meta);
        item.setDataFileName(Aggregate.ZERO_DATA_FILE);
        item.setOffset(0L);
        item.setLength(0L);

        if (content != null && !item.isDirectory()) {
            if (digester != null) {
                digester.reset();
            }
            boolean store = !item.isMetaOnly();
            long start = dataLength;
            OutputStream sink = store ? new FilterOutputStream(openData()) {
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                    dataLength += len;
                }
            } : null;
            long n = copy(content, sink, digester);
            item.setLength(n);
            if (store && n > 0) {
                item.setDataFileName(dataFile.getName());
                item.setOffset(start);
            }
            if (digester != null) {
                item.setHash(Hex.encodeHexString(digester.digest()));
            }
        }
        put(item);
        return item;
    }

    /**
     * Writes an item whose content is length bytes that are not stored: readers see zeros. The
     * item keeps the hash its metadata carries; the digester is not used.
     */
    public AggregateItem writeZero(AggregateItemMeta meta, long length, MessageDigest digester)
            throws IOException {
        assertOpen();
        if (length < 0) {
            throw new IllegalArgumentException("Negative length: " + length);
        }
        AggregateItem item = new AggregateItem(meta);
        item.setDataFileName(Aggregate.ZERO_DATA_FILE);
        item.setOffset(0L);
        item.setLength(item.isDirectory() ? 0L : length);
        put(item);
        return item;
    }

    /** Removes the item with this path; true when there was one. */
    public boolean remove(String path) throws IOException {
        assertOpen();
        boolean removed = table.remove(path) != null;
        modified |= removed;
        return removed;
    }

    public boolean isAggregateModified() {
        return modified;
    }

    /** The new data file, or null when no bytes were stored. */
    public File getDataFile() {
        return (dataLength > 0) ? dataFile : null;
    }

    /**
     * Finishes the data file and writes the table file. Calling it again does nothing.
     */
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        closeData();
        if (dataFile != null && dataLength == 0) {
            Files.deleteIfExists(dataFile.toPath());
        }
        aggregate.writeTable(table);
    }

    /**
     * Drops everything written by this writer; the table file stays as it was.
     */
    public void abort() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            closeData();
        }
        finally {
            if (dataFile != null) {
                Files.deleteIfExists(dataFile.toPath());
            }
        }
    }

    private void put(AggregateItem item) {
        table.put(item);
        modified = true;
    }

    private OutputStream openData() throws IOException {
        if (dataOut == null) {
            aggregate.getPermDir().mkdirs();
            dataFile = aggregate.getDataFile("data-" + UUID.randomUUID());
            dataOut = new BufferedOutputStream(new FileOutputStream(dataFile), BUFFER_SIZE);
            dataLength = 0;
        }
        return dataOut;
    }

    private void closeData() throws IOException {
        if (dataOut != null) {
            OutputStream out = dataOut;
            dataOut = null;
            out.close();
        }
    }

    private void assertOpen() {
        if (closed) {
            throw new IllegalStateException("Writer closed");
        }
    }

    private static long copy(InputStream in, OutputStream out, MessageDigest digester) throws IOException {
        byte[] buf = new byte[BUFFER_SIZE];
        long total = 0;
        int n;
        while ((n = in.read(buf)) != -1) {
            if (n == 0) {
                continue;
            }
            if (digester != null) {
                digester.update(buf, 0, n);
            }
            if (out != null) {
                out.write(buf, 0, n);
            }
            total += n;
        }
        return total;
    }
}
