package com.torrotix.air.mw.common;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * This is here to keep the monitor from keeping track of the process' output stream. All writes
 * to this stream will simply cause a warning message to be generated and are then discarded.
 */
class WarningOutputStream extends OutputStream {

    /**
     * The warning is the only output written here. Every byte the worker writes is dropped.
     */
    private final PrintStream out;

    /**
     * If a warning has issued already this is true.
     */
    private boolean warned = false;
    
    /**
     * @param out The stream the warning is printed to.
     */
    public WarningOutputStream(PrintStream out) {
        this.out = out;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void write(int b) {
        // Only warn once.
        if (!this.warned) {
            // InputStream's and OutputStream's default bulk methods fall back to the single-byte
            // call, so a large write still prints only one warning.
            this.out.println(
                    "WARNING: Worker tried to write from it's output stream; " +
                    "this warning will not be repeated.");
            this.warned = true;
        }
    }
}
