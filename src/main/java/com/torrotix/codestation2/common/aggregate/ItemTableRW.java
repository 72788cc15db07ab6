/*
 * An item table held in memory, sorted by path, that reads and writes the table format of an
 * aggregate's table file and table blob. The format is binary, big-endian (DataOutput):
 * the magic "CSAT", the format version 1, a flags word (bit 0: metadata-only), the item count,
 * then per item: raw type, path, data file name, offset, length, modification time, hash, Unix
 * user, group and mode (presence flag plus int), and the property count followed by name/value
 * pairs. Strings are a byte count (-1 for null) followed by UTF-8 bytes.
 */
package com.torrotix.codestation2.common.aggregate;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ItemTableRW implements ItemTable {
    static final int MAGIC = 0x43534154; // "CSAT"
    static final int FORMAT_VERSION = 1;
    private static final int FLAG_META_ONLY = 1;
    /** Upper bound for one string, to fail fast on a corrupt table rather than allocate wildly. */
    private static final int MAX_STRING_BYTES = 64 * 1024 * 1024;

    private final Map<String, AggregateItem> items = new TreeMap<>();
    private boolean metaOnly;

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public AggregateItem get(String path) {
        return items.get(path);
    }

    /** Adds the item, replacing any item with the same path; returns the replaced item or null. */
    public AggregateItem put(AggregateItem item) {
        return items.put(item.getPath(), item);
    }

    public AggregateItem remove(String path) {
        return items.remove(path);
    }

    public void clear() {
        items.clear();
    }

    @Override
    public boolean isMetaOnly() {
        return metaOnly;
    }

    public void setMetaOnly(boolean metaOnly) {
        this.metaOnly = metaOnly;
    }

    @Override
    public Iterator<AggregateItem> iterator() {
        // a snapshot, so callers may change the table while iterating
        return new ArrayList<>(items.values()).iterator();
    }

    /** Every item, in table order. */
    public List<AggregateItem> getItems() {
        return new ArrayList<>(items.values());
    }

    /**
     * Replaces the table's contents with the table read from the stream; the stream is not closed.
     */
    public void read(InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(new BufferedInputStream(in));
        int magic;
        try {
            magic = din.readInt();
        }
        catch (EOFException e) {
            throw new StreamCorruptedException("Empty item table");
        }
        if (magic != MAGIC) {
            throw new StreamCorruptedException(String.format("Not an item table: magic=%08x", magic));
        }
        int version = din.readInt();
        if (version != FORMAT_VERSION) {
            throw new StreamCorruptedException("Unsupported item table version: " + version);
        }
        int flags = din.readInt();
        int count = din.readInt();
        if (count < 0) {
            throw new StreamCorruptedException("Negative item count: " + count);
        }
        Map<String, AggregateItem> read = new TreeMap<>();
        for (int i = 0; i < count; i++) {
            int type = din.readInt();
            String path = readString(din);
            if (path == null) {
                throw new StreamCorruptedException("Item without path at index " + i);
            }
            AggregateItem item = new AggregateItem(type, path);
            item.setDataFileName(readString(din));
            item.setOffset(din.readLong());
            item.setLength(din.readLong());
            item.setLastModified(din.readLong());
            item.setHash(readString(din));
            item.setUnixUser(readString(din));
            item.setUnixGroup(readString(din));
            if (din.readBoolean()) {
                item.setUnixMode(din.readInt());
            }
            int nprops = din.readInt();
            if (nprops < 0) {
                throw new StreamCorruptedException("Negative property count at " + path);
            }
            for (int p = 0; p < nprops; p++) {
                String name = readString(din);
                String value = readString(din);
                if (name != null) {
                    item.setProperty(name, value);
                }
            }
            read.put(path, item);
        }
        items.clear();
        items.putAll(read);
        metaOnly = (flags & FLAG_META_ONLY) != 0;
    }

    /**
     * Writes the table to the stream and flushes it; the stream is not closed.
     */
    public void write(OutputStream out) throws IOException {
        DataOutputStream dout = new DataOutputStream(new BufferedOutputStream(out));
        dout.writeInt(MAGIC);
        dout.writeInt(FORMAT_VERSION);
        dout.writeInt(metaOnly ? FLAG_META_ONLY : 0);
        dout.writeInt(items.size());
        for (AggregateItem item : items.values()) {
            dout.writeInt(item.getRawType());
            writeString(dout, item.getPath());
            writeString(dout, item.getDataFileName());
            dout.writeLong(item.getOffset());
            dout.writeLong(item.getLength());
            dout.writeLong(item.getLastModified());
            writeString(dout, item.getHash());
            writeString(dout, item.getUnixUser());
            writeString(dout, item.getUnixGroup());
            Integer mode = item.getUnixMode();
            dout.writeBoolean(mode != null);
            if (mode != null) {
                dout.writeInt(mode);
            }
            Map<String, String> props = item.getProperties();
            dout.writeInt(props.size());
            for (Map.Entry<String, String> e : props.entrySet()) {
                writeString(dout, e.getKey());
                writeString(dout, e.getValue());
            }
        }
        dout.flush();
    }

    private static String readString(DataInputStream din) throws IOException {
        int n = din.readInt();
        if (n == -1) {
            return null;
        }
        if (n < 0 || n > MAX_STRING_BYTES) {
            throw new StreamCorruptedException("Invalid string length in item table: " + n);
        }
        byte[] b = new byte[n];
        din.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static void writeString(DataOutputStream dout, String s) throws IOException {
        if (s == null) {
            dout.writeInt(-1);
            return;
        }
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        dout.writeInt(b.length);
        dout.write(b);
    }
}
