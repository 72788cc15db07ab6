/*
 * Wraps an output stream and drops the JVM's illegal-reflective-access warning block, passing
 * every other byte through in order. write drives a state machine. Bytes that could begin the
 * first warning line, or a "WARNING: " prefix on a line directly after it, are held in buf. A byte
 * that breaks the match writes the held bytes out through copy. A line end or a complete prefix
 * confirms the match, and the held bytes are then dropped. Once a prefix is confirmed, the rest of
 * that line is dropped too. close settles any held bytes before closing the wrapped stream.
 */
package com.torrotix.air.plugin_command.runtime;

import java.io.IOException;
import java.io.OutputStream;

class IllegalReflectiveAccessWarningFilterOutputStream extends OutputStream {
    // Messages sample:
    //
    // stdout: WARNING: An illegal reflective access operation has occurred\r\n
    // stdout: WARNING: Illegal reflective access by com.ericsson.otp.erlang.Crc32 (file:/.../lib/jinterface-1.6.1.jar) to field java.util.zip.CRC32.crc\r\n
    // stdout: WARNING: Please consider reporting this to the maintainers of com.ericsson.otp.erlang.Crc32\r\n
    // stdout: WARNING: Use --illegal-access=warn to enable warnings of further illegal reflective access operations\r\n
    // stdout: WARNING: All illegal access operations will be denied in a future release\r\n
    //
    // The first line and the "WARNING: " lines directly following it are dropped.

    private static final String W0 = "WARNING: An illegal reflective access operation has occurred";
    /**
     * Only checked at the start of a line that directly follows the first warning line or an
     * already dropped line.
     */
    private static final String W  = "WARNING: ";

    private static final int stateOther = 0;
    private static final int stateW0    = 1;
    private static final int stateW0Eol = 2;
    private static final int stateW0Cr  = 3;
    private static final int stateW     = 4;
    private static final int stateWTail = 5;
    private static final int stateWCr   = 6;

    private static final int W0Start = 87; // 'W'
    private static final int WStart  = 87; // 'W'

    private final OutputStream out;
    /**
     * Counts of bytes matched so far against W0 and W; each goes back to 0 when its match ends.
     */
    private int w0len, wlen;
    private int state;
    /**
     * Holds bytes of a possible match that are not yet written; sized to W0, the longest run ever
     * saved, since the buffer is always emptied before a new match starts.
     */
    private byte buf[];
    private int buflen;

    IllegalReflectiveAccessWarningFilterOutputStream(OutputStream out) {
        this.out = out;
        this.buf = new byte[W0.length()];
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        synchronized (this) {
            // A complete first line still waiting for its line end is dropped; a shorter partial
            // match is written by flushBuffer, so a trailing "WARN" is kept.
            if (state == stateW0Eol) {
                discardBuffer();
            }
            flushBuffer();
        }
        // The wrapped stream is closed outside the lock.
        out.close();
    }

    /**
     * Example: "WARNING: An illegal reflective access operation has occurred\r\nWARNING: Please
     * consider...\r\nok\n" leaves only "ok\n". The first line is buffered and then dropped at
     * '\r', and '\n' moves to W. The next prefix is buffered and dropped, and its tail is dropped
     * up to "\r\n". 'o' then fails the W match and is copied.
     */
    @Override
    public synchronized void write(final int b) throws IOException {
        switch (state) {
            case stateOther: {
                if (b == W0Start) {
                    save(b);
                    w0len = 1;
                    state = stateW0;
                } else {
                    copy(b);
                    state = stateOther;
                }
                break;
            }
            case stateW0: {
                if (b == W0.charAt(w0len)) {
                    save(b);
                    ++w0len;
                    if (w0len == W0.length()) {
                        w0len = 0;
                        state = stateW0Eol;
                    } else {
                        state = stateW0;
                    }
                } else {
                    // On a mismatch the saved bytes are written before this byte, so text such as
                    // "WARNx" comes out unchanged.
                    copy(b);
                    w0len = 0;
                    state = stateOther;
                }
                break;
            }
            case stateW0Eol: {
                if (b == '\n') {
                    discard(b);
                    discardBuffer();
                    state = stateW;
                } else if (b == '\r') {
                    discard(b);
                    discardBuffer();
                    state = stateW0Cr;
                } else {
                    // Text after the full first line on the same line cancels the filter; the
                    // buffered line and this byte are both written.
                    copy(b);
                    state = stateOther;
                }
                break;
            }
            case stateW0Cr: {
                if (b == '\n') {
                    discard(b);
                    state = stateW;
                } else if (b == W0Start) {
                    save(b);
                    wlen = 1;
                    state = stateW;
                } else {
                    copy(b);
                    state = stateOther;
                }
                break;
            }
            case stateW: {
                if (b == W.charAt(wlen)) {
                    save(b);
                    ++wlen;
                    if (wlen == W.length()) {
                        // The full "WARNING: " has been seen, so the prefix is dropped and the
                        // rest of its line follows.
                        discardBuffer();
                        wlen = 0;
                        state = stateWTail;
                    } else {
                        state = stateW;
                    }
                } else {
                    // A line that does not start with the prefix ends filtering, and its buffered
                    // start is written back.
                    copy(b);
                    wlen = 0;
                    state = stateOther;
                }
                break;
            }
            case stateWTail: {
                if (b == '\n') {
                    discard(b);
                    state = stateW;
                } else if (b == '\r') {
                    discard(b);
                    state = stateWCr;
                } else {
                    // Every byte up to the line end is dropped.
                    discard(b);
                    state = stateWTail;
                }
                break;
            }
            case stateWCr: {
                if (b == '\n') {
                    discard(b);
                    state = stateW;
                } else if (b == W0Start) {
                    save(b);
                    wlen = 1;
                    state = stateW;
                } else {
                    copy(b);
                    state = stateOther;
                }
                break;
            }
            default: {
                throw new RuntimeException("bad state: " + state);
            }
        }
    }

    /**
     * Held bytes go first so that output order is preserved.
     */
    private void copy(final int b) throws IOException {
        this.flushBuffer();
        this.out.write(b);
    }

    @SuppressWarnings("unused")
    private void discard(final int b) {
        // no-op
    }

    private void save(final int b) {
        this.buf[this.buflen++] = (byte)b;
    }

    private void discardBuffer() {
        this.buflen = 0;
    }

    /**
     * buflen is cleared before the write, so a write that throws leaves nothing to be written
     * again.
     */
    private void flushBuffer() throws IOException {
        if (this.buflen > 0) {
            final int len = this.buflen;
            this.buflen = 0;
            this.out.write(this.buf, 0, len);
        }
    }
}
