/*
 * Sends printed characters through a BufferedWriter, then a RedactingWriter, before they reach the
 * core writer.
 */
package com.torrotix.commons.util.redaction;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Set;

/**
 * A {@link PrintWriter} that replaces secure values with the replacement.
 */
public class RedactingPrintWriter extends PrintWriter {

    RedactingWriter redactedOut;

    public RedactingPrintWriter(Writer core, Set<String> secureValues) {
        super(core);
        redactedOut = new RedactingWriter(out, secureValues);
        out = new BufferedWriter(redactedOut);
    }

    public void finish() throws IOException {
        // The buffered text must reach the RedactingWriter before finish() writes its held tail.
        out.flush();
        redactedOut.finish();
    }
}
