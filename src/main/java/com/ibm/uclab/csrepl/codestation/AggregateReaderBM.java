/*
 * Reads an artifact set's aggregate through the blob manager: the item table comes from the set's
 * table blob, and each item's bytes from its data blob by one byte-range read per item. Items
 * without stored bytes read as zeros without any blob access.
 */
package com.ibm.uclab.csrepl.codestation;

import com.ibm.uclab.csrepl.asm.ArtifactSetManager;
import com.ibm.uclab.csrepl.blobstore.OpenBlobResponse;
import com.ibm.uclab.csrepl.bm.BlobManager;
import com.ibm.uclab.csrepl.http.range.ByteRange;
import com.torrotix.codestation2.common.aggregate.AggregateInputStream;
import com.torrotix.codestation2.common.aggregate.AggregateInputStreamZero;
import com.torrotix.codestation2.common.aggregate.AggregateItem;
import com.torrotix.codestation2.common.aggregate.AggregateReader;
import com.torrotix.codestation2.common.aggregate.ItemTable;
import com.torrotix.codestation2.common.aggregate.ItemTableFiltered;
import com.torrotix.codestation2.common.aggregate.ItemTableRW;
import com.torrotix.codestation2.common.aggregate.PathFilter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;
import java.util.UUID;

class AggregateReaderBM extends AggregateReader {
    private final BlobManager blobManager;
    private final UUID artifactSetId;

    AggregateReaderBM(ArtifactSetManager asm, BlobManager blobManager, UUID artifactSetId, PathFilter filter)
            throws IOException {
        super(new ItemTableFiltered(readTable(asm, blobManager, artifactSetId), filter));
        this.blobManager = blobManager;
        this.artifactSetId = artifactSetId;
    }

    /**
     * The set's table; FileNotFoundException when the set has no content or its table blob is
     * missing.
     */
    static ItemTableRW readTable(ArtifactSetManager asm, BlobManager bm, UUID artifactSetId) throws IOException {
        ItemTableRW table = readTableOrNull(asm, bm, artifactSetId);
        if (table == null) {
            throw new FileNotFoundException("No files for artifact set: " + artifactSetId);
        }
        return table;
    }

    /**
     * The set's table, or null when the set has no pointer; FileNotFoundException when the pointer
     * names a missing blob.
     */
    static ItemTableRW readTableOrNull(ArtifactSetManager asm, BlobManager bm, UUID artifactSetId) throws IOException {
        UUID tableId = asm.getBlobId(artifactSetId);
        if (tableId == null) {
            return null;
        }
        try (InputStream in = bm.openBlob(tableId)) {
            if (in == null) {
                throw new FileNotFoundException(String.format(
                        "No table for artifact set: artifactSetId=%s tableId=%s", artifactSetId, tableId));
            }
            ItemTableRW table = new ItemTableRW();
            table.read(in);
            return table;
        }
    }

    @Override
    public AggregateInputStream read() throws IOException {
        assertOpen();
        if (!iterator.hasNext()) {
            return null;
        }
        return read(iterator.next());
    }

    @Override
    public AggregateInputStream read(String path) throws IOException {
        assertOpen();
        AggregateItem item = table.get(path);
        return (item == null) ? null : read(item);
    }

    @Override
    public AggregateInputStream read(AggregateItem item) throws IOException {
        assertOpen();
        if (!item.hasData() || item.getLength() <= 0) {
            return new AggregateInputStreamZero(item);
        }
        UUID dataId;
        try {
            dataId = UUID.fromString(item.getDataFileName());
        }
        catch (IllegalArgumentException e) {
            throw new StreamCorruptedException("Invalid blob ID: " + item.getDataFileName());
        }
        ByteRange range = ByteRange.fromTo(item.getOffset(), item.getOffset() + item.getLength() - 1);
        OpenBlobResponse res = blobManager.openBlob(dataId, range);
        if (res == null) {
            throw new FileNotFoundException(String.format(
                    "No data blob for artifact set: artifactSetId=%s, dataId=%s", artifactSetId, dataId));
        }
        return new ItemStream(item, res.getContent());
    }

    private void assertOpen() {
        if (table == null) {
            throw new IllegalStateException("reader closed");
        }
    }

    /**
     * One item's bytes from its own ranged blob read; a short read is reported as corruption.
     */
    private static class ItemStream extends AggregateInputStream {
        private final AggregateItem item;
        private final InputStream in;
        private long remaining;

        ItemStream(AggregateItem item, InputStream in) {
            this.item = item;
            this.in = in;
            this.remaining = item.getLength();
        }

        @Override
        public AggregateItem getItem() {
            return item;
        }

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            int n = read(b, 0, 1);
            return (n <= 0) ? -1 : (b[0] & 0xff);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            if (remaining <= 0) {
                return -1;
            }
            int n = in.read(b, off, (int) Math.min(len, remaining));
            if (n < 0) {
                throw new StreamCorruptedException(String.format(
                        "Data blob ended %d bytes early: %s", remaining, item.getPath()));
            }
            remaining -= n;
            return n;
        }

        @Override
        public void close() throws IOException {
            in.close();
        }
    }
}
