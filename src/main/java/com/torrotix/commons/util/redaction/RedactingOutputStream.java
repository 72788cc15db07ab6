package com.torrotix.commons.util.redaction;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Implements an {@link OutputStream} that replaces secure values with the replacement.
 */
public class RedactingOutputStream extends FilterOutputStream {

    private final Redactor redactor = new Redactor();

    /**
     * Sorted list to allow longest token to be matched first.
     * This handles the case where one secure value is a sub-string of another secure value.
     */
    private final String[] sortedSecureValues;

    private StringBuilder buffer = new StringBuilder();

    private final CharsetDecoder decoder = Charset.defaultCharset().newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);

    private final ByteBuffer pendingBytes = ByteBuffer.allocate(16);

    public RedactingOutputStream(OutputStream out, Set<String> secureValues) {
        super(out);

        // normalize, dedupe, and clear any invalid values
        Set<String> newSet = new HashSet<>();
        for (String secureValue : secureValues) {
            if (secureValue != null) {
                newSet.add(redactor.normalize(secureValue));
            }
        }
        newSet.remove("");

        // Longest first, so a value that contains another is replaced whole before the shorter one
        // can break it up.
        sortedSecureValues = newSet.toArray(new String[0]);
        Arrays.sort(sortedSecureValues, new DescendingLengthComparator());
    }

    protected String[] getSecureValues() { return sortedSecureValues; }

    protected boolean hasSecureValues() {
        return sortedSecureValues.length != 0;
    }

    @Override
    public synchronized void write(int b) throws IOException {
        // With no secure values nothing is buffered and bytes pass straight through.
        if (!hasSecureValues()) {
            out.write(b);
        }
        else {
            // Bytes are decoded as they arrive and the chars held until flush0 finds a prefix that
            // cannot end inside a partial secure value.
            pendingBytes.put((byte) b);
            decodePending(false);
            flush0();
        }
    }

    @Override
    public synchronized void write(byte[] buffer, int offset, int length) throws IOException {
        if (!hasSecureValues()) {
            out.write(buffer, offset, length);
        }
        else {
            // A char left incomplete by write(int) is completed first, so the output keeps the
            // write order.
            while (pendingBytes.position() > 0 && length > 0) {
                write(buffer[offset++]);
                length--;
            }
            this.buffer.append(new String(buffer, offset, length));
            flush0();
        }
    }

    @Override
    public void flush() throws IOException {
        // flush0 may keep back a tail that could begin a secure value; only finish or close writes
        // it out.
        if (hasSecureValues()) {
            flush0();
        }

        out.flush();
    }

    private void decodePending(boolean endOfInput) {
        pendingBytes.flip();
        CharBuffer chars = CharBuffer.allocate(2 * pendingBytes.remaining() + 2);
        decoder.decode(pendingBytes, chars, endOfInput);
        if (endOfInput) {
            decoder.flush(chars);
            decoder.reset();
        }
        pendingBytes.compact();
        chars.flip();
        buffer.append(chars);
    }

    /**
     * Writes the longest prefix that cannot end in the start of a secure value and keeps the rest.
     * E.g. with value "secret" and buffer "abc sec", only "abc " is written and "sec" stays
     * buffered.
     */
    private synchronized void flush0() throws IOException {
        int safePrefixLen = redactor.safePrefixLength(sortedSecureValues, buffer);
        if (safePrefixLen > 0) {
            out.write(redactor.redact(sortedSecureValues, buffer.substring(0, safePrefixLen)).getBytes());
            // A fresh builder once fully drained drops the old capacity instead of shifting zero
            // chars.
            if (safePrefixLen == buffer.length()) {
                buffer = new StringBuilder();
            }
            else {
                buffer.delete(0, safePrefixLen);
            }
        }
    }

    /**
     * Writes any remaining buffered content, redacted, to the underlying stream and clears the buffer; called by
     * {@link #close()}.
     *
     * @throws IOException if an I/O error occurs
     */
    public synchronized void finish() throws IOException {
        // With no secure values nothing was ever buffered, so there is nothing to write.
        if (hasSecureValues()) {
            decodePending(true);
            out.write(redactor.redact(sortedSecureValues, buffer.toString()).getBytes());
            buffer = new StringBuilder();
        }
    }

    @Override
    public void close() throws IOException {
        // finish must run before out.close so the held tail reaches the stream while it is still
        // open.
        try {
            finish();
        }
        finally {
            out.close();
        }
    }
}
