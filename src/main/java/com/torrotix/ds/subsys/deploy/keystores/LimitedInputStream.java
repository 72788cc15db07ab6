/*
 * Passes through at most a given number of bytes of the wrapped stream and fails with an
 * IOException when the wrapped stream holds more, so an oversized upload is refused instead of
 * being read whole or silently cut short. For example, with a limit of 100, a 100-byte stream reads
 * to its end normally, while reading a 101-byte stream fails once the 101st byte is reached.
 */
package com.torrotix.ds.subsys.deploy.keystores;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LimitedInputStream extends FilterInputStream {

    private final long limit;
    private long position;
    private long mark = -1;

    public LimitedInputStream(InputStream in, long limit) {
        super(in);
        if (limit < 0) {
            throw new IllegalArgumentException("negative limit: " + limit);
        }
        this.limit = limit;
    }

    @Override
    public synchronized int read() throws IOException {
        if (position >= limit) {
            return checkEnd();
        }
        int result = super.read();
        if (result != -1) {
            position++;
        }
        return result;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (position >= limit) {
            return checkEnd();
        }
        if (len > limit - position) {
            len = (int) (limit - position);
        }
        int result = super.read(b, off, len);
        if (result > 0) {
            position += result;
        }
        return result;
    }

    @Override
    public synchronized long skip(long n) throws IOException {
        if (n <= 0) {
            return 0;
        }
        long skipped = super.skip(Math.min(n, limit - position));
        position += skipped;
        return skipped;
    }

    @Override
    public synchronized int available() throws IOException {
        return (int) Math.min(super.available(), limit - position);
    }

    @Override
    public synchronized void mark(int readlimit) {
        super.mark(readlimit);
        mark = position;
    }

    @Override
    public synchronized void reset() throws IOException {
        if (mark < 0) {
            throw new IOException("Mark not set");
        }
        super.reset();
        position = mark;
    }

    /**
     * At the limit: the end of the stream if the wrapped stream has ended too, else a failure.
     */
    private int checkEnd() throws IOException {
        if (super.read() != -1) {
            throw new IOException("Input exceeds the limit of " + limit + " bytes");
        }
        return -1;
    }
}
