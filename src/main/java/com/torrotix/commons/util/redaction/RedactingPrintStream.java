/*
 * Sends printed bytes through a buffer, then a RedactingOutputStream, before they reach the core
 * stream.
 */
package com.torrotix.commons.util.redaction;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Set;

/**
 * A {@link PrintStream} that replaces secure values with the replacement.
 */
public class RedactingPrintStream extends PrintStream {

    RedactingOutputStream redactingOut;

    public RedactingPrintStream(OutputStream core, Set<String> secureValues) {
        super(core);
        redactingOut = new RedactingOutputStream(out, secureValues);
        out = new BufferedOutputStream(redactingOut);
    }

    public void finish() throws IOException {
        // Flushing first moves buffered bytes into the redacting stream before its held tail is
        // written.
        flush();
        redactingOut.finish();
    }
}
