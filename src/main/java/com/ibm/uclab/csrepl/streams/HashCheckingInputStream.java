/*
 * Reads a stream whose last bytes are the digest of the bytes before them (as written by
 * HashInjectingInputStream) and passes on only the content. The digest is held back until the
 * wrapped stream ends; then it is compared with the digest of the content, and a mismatch or a
 * stream too short to hold a digest throws CorruptStreamException instead of reporting the end.
 */
package com.ibm.uclab.csrepl.streams;

import com.ibm.uclab.csrepl.exceptions.CorruptStreamException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Objects;

public class HashCheckingInputStream extends FilterInputStream {
    private static final int CHUNK = 8192;

    private final MessageDigest digest;
    private final int digestLength;
    /** Bytes read but not yet passed on; the last digestLength of them may be the trailer. */
    private final byte[] buf;
    private int bufLen;
    private boolean eof;
    private boolean verified;

    public HashCheckingInputStream(InputStream in, MessageDigest digest) {
        super(Objects.requireNonNull(in));
        this.digest = Objects.requireNonNull(digest);
        this.digest.reset();
        this.digestLength = digest.getDigestLength();
        if (digestLength <= 0) {
            throw new IllegalArgumentException("Digest without fixed length: " + digest.getAlgorithm());
        }
        this.buf = new byte[CHUNK + digestLength];
    }

    public String getAlgorithm() {
        return digest.getAlgorithm();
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
        Objects.checkFromIndexSize(off, len, b.length);
        if (len == 0) {
            return 0;
        }
        while (bufLen <= digestLength && !eof) {
            int n = in.read(buf, bufLen, buf.length - bufLen);
            if (n < 0) {
                eof = true;
            }
            else {
                bufLen += n;
            }
        }
        if (bufLen <= digestLength) {
            verify();
            return -1;
        }
        int n = Math.min(len, bufLen - digestLength);
        System.arraycopy(buf, 0, b, off, n);
        digest.update(buf, 0, n);
        System.arraycopy(buf, n, buf, 0, bufLen - n);
        bufLen -= n;
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        byte[] tmp = new byte[(int) Math.min(CHUNK, Math.max(1, n))];
        long skipped = 0;
        while (skipped < n) {
            int r = read(tmp, 0, (int) Math.min(tmp.length, n - skipped));
            if (r < 0) {
                break;
            }
            skipped += r;
        }
        return skipped;
    }

    @Override
    public int available() {
        return Math.max(0, bufLen - digestLength);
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

    private void verify() throws IOException {
        if (verified) {
            return;
        }
        if (bufLen < digestLength) {
            throw new CorruptStreamException("Stream ended before its " + digest.getAlgorithm() + " digest");
        }
        byte[] expected = Arrays.copyOf(buf, digestLength);
        byte[] actual = digest.digest();
        if (!MessageDigest.isEqual(expected, actual)) {
            throw new CorruptStreamException(digest.getAlgorithm() + " digest mismatch");
        }
        verified = true;
    }
}
