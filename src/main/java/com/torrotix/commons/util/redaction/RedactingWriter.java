package com.torrotix.commons.util.redaction;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Implements a {@link Writer} that replaces secure values with the replacement.
 */
public class RedactingWriter extends Writer {

    private final Redactor redactor = new Redactor();

    /**
     * Sorted list to allow longest token to be matched first.
     * This handles the case where one secure value is a sub-string of another secure value.
     */
    private final String[] sortedSecureValues;

    private final Writer out;
    private StringBuilder buffer = new StringBuilder();

    public RedactingWriter(Writer out, Set<String> secureValues) {
        this.out = out;

        // normalize, dedupe, and clear any invalid values
        Set<String> newSet = new HashSet<>();
        for (String secureValue : secureValues) {
            if (secureValue != null) {
                newSet.add(redactor.normalize(secureValue));
            }
        }
        newSet.remove("");

        // Longest first, so a value that contains a shorter one is replaced as a whole.
        sortedSecureValues = newSet.toArray(new String[0]);
        Arrays.sort(sortedSecureValues, new DescendingLengthComparator());
    }

    protected String[] getSecureValues() { return sortedSecureValues; }

    protected boolean hasSecureValues() {
        return sortedSecureValues.length != 0;
    }

    @Override
    public synchronized void write(char[] buffer, int offset, int length) throws IOException {
        // Without secure values chars go straight to out and the buffer stays empty.
        if (!hasSecureValues()) {
            out.write(buffer, offset, length);
        }
        else {
            this.buffer.append(buffer, offset, length);
            flush0();
        }
    }

    @Override
    public void flush() throws IOException {
        // Text that could begin a secure value stays buffered; only finish or close writes it.
        if (hasSecureValues()) {
            flush0();
        }

        out.flush();
    }

    /**
     * Writes only the prefix that cannot end in the start of a secure value. E.g. value "pw123"
     * and buffer "x=pw1": "x=" is written, "pw1" is held.
     */
    private synchronized void flush0() throws IOException {
        int safePrefixLen = redactor.safePrefixLength(sortedSecureValues, buffer);
        if (safePrefixLen > 0) {
            out.write(redactor.redact(sortedSecureValues, buffer.substring(0, safePrefixLen)));
            // Replacing the builder when fully drained releases its capacity.
            if (safePrefixLen == buffer.length()) {
                buffer = new StringBuilder();
            }
            else {
                buffer.delete(0, safePrefixLen);
            }
        }
    }

    /**
     * Writes any remaining buffered content, redacted, to the underlying writer and clears the buffer; called by
     * {@link #close()}.
     *
     * @throws IOException if an I/O error occurs
     */
    public synchronized void finish() throws IOException {
        // Nothing is buffered when there are no secure values.
        if (hasSecureValues()) {
            out.write(redactor.redact(getSecureValues(), buffer.toString()));
            buffer = new StringBuilder();
        }
    }

    @Override
    public void close() throws IOException {
        // The tail must be written before the target is closed.
        try {
            finish();
        }
        finally {
            out.close();
        }
    }
}
