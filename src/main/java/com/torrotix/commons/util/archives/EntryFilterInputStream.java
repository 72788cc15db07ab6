package com.torrotix.commons.util.archives;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes the bytes of one archive entry through and reports each read to {@link ArchiveLimits}, which
 * throws once a limit is crossed. Closing it closes the entry stream.
 */
class EntryFilterInputStream extends FilterInputStream {

    private final ArchiveLimits limits;

    EntryFilterInputStream(InputStream entryStream, ArchiveLimits limits) {
        super(entryStream);
        this.limits = limits;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b >= 0) {
            limits.countBytes(1);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        limits.countBytes(n);
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        // skipped bytes are read through read(), so they are counted as well
        byte[] buffer = new byte[(int) Math.min(8192, Math.max(n, 1))];
        long skipped = 0;
        while (skipped < n) {
            int r = read(buffer, 0, (int) Math.min(buffer.length, n - skipped));
            if (r < 0) {
                break;
            }
            skipped += r;
        }
        return skipped;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public synchronized void mark(int readlimit) {
        // not supported: a reset would count bytes twice
    }

    @Override
    public synchronized void reset() throws IOException {
        throw new IOException("mark/reset not supported");
    }
}
