package com.torrotix.air.mw.common;

import java.io.InputStream;
import java.io.PrintStream;

/**
 * This is here to keep the monitor from keeping track of the process' input stream. All inquiries
 * to this stream will simply cause a warning message to be generated and then return indicating EOF.
 */
class WarningInputStream extends InputStream {

    /**
     * Only the single warning line ever reaches this stream. The worker's own input never does.
     */
    private final PrintStream out;

    /**
     * If a warning has issued already this is true.
     */
    private boolean warned = false;
    
    /**
     * @param out The stream the warning is printed to.
     */
    public WarningInputStream(PrintStream out) {
        this.out = out;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized int read() {
        // Only warn once.
        if (!this.warned) {
            // The flag is checked and set under the stream's lock, so concurrent readers print the
            // warning once.
            this.out.println(
                    "WARNING: Worker tried to read from it's input stream; " +
                    "this warning will not be repeated.");
            // Every read returns -1, before and after the warning. Callers see end of stream
            // rather than an exception.
            this.warned = true;
        }
        
        // This effectively causes a close.
        return -1;
    }
}
