package com.torrotix.commons.util.agent.log;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * An {@link OutputStream} subclass that bookends each chunk of bytes written with a lead-in and a
 * lead-out. The lead-in is the output of {@link System#currentTimeMillis()} and length of the chunk of
 * data written, each followed by a pipe '|'. The lead-out is only a
 * single newline '\n' character. This makes parsing correct timestamps for a chunk of data written
 * easier.
 *
 * Typical output would look like:
 * <pre>
 * 162974455981|11|foo bar baz
 * 162656687136|30|my next message that is longer
 * </pre>
 */
public class DateTimeOutputStream extends OutputStream {
    /**
     * The clock is injected, so the timestamps in headers come from this object.
     */
    private final SystemFactory systemFactory;
    private final byte PIPE = "|".getBytes(StandardCharsets.UTF_8)[0];
    private final byte NL = "\n".getBytes(StandardCharsets.UTF_8)[0];
    /**
     * Bytes written since the last flush. Each flush turns the whole buffer into one chunk with
     * one header.
     */
    private final byte[] buffer;
    private final OutputStream out;
    /**
     * Bytes in buffer are always in the range 0 to buffer.length.
     */
    private int count;

    public DateTimeOutputStream(OutputStream out) {
        this(out, new SystemFactory());
    }
    // Takes the time source used for the timestamps
    DateTimeOutputStream(OutputStream out, SystemFactory systemFactory) {
        this.systemFactory = Objects.requireNonNull(systemFactory);

        this.out = Objects.requireNonNull(out);
        this.buffer = new byte[8192];
        this.count = 0;
    }

    @Override
    public void write(int b) throws IOException {
        // A full buffer is emitted as one chunk before the next byte is stored.
        if (count >= buffer.length) {
            flushBuffer();
        }
        buffer[count] = (byte) b;
        count++;
    }

    @Override
    public synchronized void write(byte b[], int off, int len) throws IOException {
        // Pending bytes are flushed first, so output order matches write order. A large write then
        // becomes its own chunk.
        if (len >= buffer.length) {
            /* If the request length exceeds the size of the output buffer,
               flush the output buffer and then write the data directly.
               In this way buffered streams will cascade harmlessly. */
            flushBuffer();
            write0(b, off, len);
            return;
        }
        // Flushing here keeps a single short write from being split across two chunks.
        if (len > buffer.length - count) {
            flushBuffer();
        }
        System.arraycopy(b, off, buffer, count, len);
        count += len;
    }

    /**
     * Writes out data with a header and footer segment to enable parsers to know when each byte of
     * data was written.
     *
     * @param b
     *            - the data in bytes to write out. Must be non-null.
     * @param off
     *            - the location in {@code b} to start reading from.
     * @param len
     *            - how many bytes to read from {@code b} and write out.
     * @throws IOException
     *             if unable to write to the output stream.
     */
    private void write0(byte[] b, int off, int len) throws IOException {
        // Header, payload, newline. The newline is not counted in the header's length.
        byte[] header = makeHeader(len);
        out.write(header);
        out.write(b, off, len);
        out.write(NL);
    }

    /** Flush the internal buffer and the underlying stream */
    @Override
    public void flush() throws IOException {
        // Flushing only the buffer would leave the chunk sitting in out. Both steps are needed for
        // the data to move on.
        flushBuffer();
        out.flush();
    }

    /**
     * Flushes the internal temporary buffer to the underlying {@link OutputStream}. If there are no
     * buffered bytes, this is a no-op.
     *
     * @throws IOException
     *             if unable to write to the underlying output stream.
     */
    private void flushBuffer() throws IOException {
        // An empty buffer produces no chunk, so no header is ever written with length 0.
        if (count > 0) {
            write0(buffer, 0, count);
            count = 0;
        }
    }

    /**
     * Create a leader string that tells when this chunk was logged and the size of the data written.
     * Format is:
     *
     * <pre>
     * {unix timestamp}|{num bytes of data bufferred since the last recorded chunk}|
     * </pre>
     *
     * @param dataLength
     *            - number of bytes of actual data in the chunk logged.
     * @return byte array representation of the header.
     */
    private byte[] makeHeader(int dataLength) {
        byte[] timestamp = makeTimestamp();
        byte[] length = makeLength(dataLength);

        // Example: timestamp 1629744559810 and length 11 give the 17 bytes "1629744559810|11|".
        byte[] all = new byte[timestamp.length + 1 + length.length + 1];
        System.arraycopy(timestamp, 0, all, 0, timestamp.length);
        all[timestamp.length] = PIPE;
        System.arraycopy(length, 0, all, timestamp.length + 1, length.length);
        all[timestamp.length + length.length + 1] = PIPE;
        return all;
    }

    /**
     * Flushes the internal buffer and closes the underlying output stream.
     *
     * @throws IOException
     *             If it fails to flush the internal buffer or if close() on the delegate output
     *             stream throws an error.
     */
    @Override
    public void close() throws IOException {
        // The finally closes out even when flushing the buffer throws.
        try {
            flush();
        } finally {
            out.close();
        }
    }

    /**
     * Creates a byte array representation of the current system time as a string.
     *
     * @return UTF-8 byte array representation of the current epoch/unix time.
     */
    private byte[] makeTimestamp() {
        return Long.toString(systemFactory.currentTimeMillis()).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Writes out a byte array representation of the data buffer's length.
     *
     * @param length
     *            - the number of bytes of actual data to be logged out.
     * @return the byte array
     */
    private byte[] makeLength(int length) {
        // Written in decimal. The reader accepts at most 20 digits per number.
        return Long.toString(length).getBytes(StandardCharsets.UTF_8);
    }

}
