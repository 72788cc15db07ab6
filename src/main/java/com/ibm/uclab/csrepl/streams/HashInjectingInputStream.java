/*
 * Passes a stream through and, after its last byte, appends the digest of everything passed, so
 * the receiver (HashCheckingInputStream) can check the transfer. abort makes every later read
 * fail and closes the wrapped stream, which a reader blocked on the other side of a pipe notices;
 * the receiver then sees a stream without a valid digest.
 */
package com.ibm.uclab.csrepl.streams;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Objects;

public class HashInjectingInputStream extends FilterInputStream {
    private final MessageDigest digest;
    /** The digest once the wrapped stream has ended, and how much of it was read. */
    private byte[] trailer;
    private int trailerPos;
    private volatile boolean aborted;

    public HashInjectingInputStream(InputStream in, MessageDigest digest) {
        super(Objects.requireNonNull(in));
        this.digest = Objects.requireNonNull(digest);
        this.digest.reset();
    }

    public String getAlgorithm() {
        return digest.getAlgorithm();
    }

    public int getDigestLength() {
        return digest.getDigestLength();
    }

    /**
     * Fails the stream: later reads throw, and the wrapped stream is closed.
     */
    public void abort() throws IOException {
        aborted = true;
        in.close();
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        int n;
        do {
            n = read(b, 0, 1);
        } while (n == 0);
        return (n < 0) ? -1 : (b[0] & 0xff);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        checkAborted();
        Objects.checkFromIndexSize(off, len, b.length);
        if (len == 0) {
            return 0;
        }
        if (trailer == null) {
            int n = in.read(b, off, len);
            checkAborted();
            if (n > 0) {
                digest.update(b, off, n);
                return n;
            }
            if (n == 0) {
                return 0;
            }
            trailer = digest.digest();
            trailerPos = 0;
        }
        if (trailerPos >= trailer.length) {
            return -1;
        }
        int n = Math.min(len, trailer.length - trailerPos);
        System.arraycopy(trailer, trailerPos, b, off, n);
        trailerPos += n;
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        byte[] buf = new byte[(int) Math.min(8192, Math.max(1, n))];
        long skipped = 0;
        while (skipped < n) {
            int r = read(buf, 0, (int) Math.min(buf.length, n - skipped));
            if (r < 0) {
                break;
            }
            skipped += r;
        }
        return skipped;
    }

    @Override
    public int available() throws IOException {
        checkAborted();
        return (trailer == null) ? in.available() : trailer.length - trailerPos;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public synchronized void mark(int readlimit) {
    }

    @Override
    public synchronized void reset() throws IOException {
        throw new IOException("mark/reset not supported");
    }

    private void checkAborted() throws IOException {
        if (aborted) {
            throw new IOException("Stream aborted");
        }
    }
}
