/*
 * Passes a response body through and logs any IOException raised while it is read (or closed),
 * which would otherwise be lost inside the container's response writing; the exception is
 * rethrown.
 */
package com.ibm.uclab.csrepl.rest;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class IOExceptionLoggingInputStream extends FilterInputStream {
    private static final Logger log = Logger.getLogger(IOExceptionLoggingInputStream.class);

    public IOExceptionLoggingInputStream(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        try {
            return in.read();
        }
        catch (IOException e) {
            throw logged(e);
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        try {
            return in.read(b, off, len);
        }
        catch (IOException e) {
            throw logged(e);
        }
    }

    @Override
    public long skip(long n) throws IOException {
        try {
            return in.skip(n);
        }
        catch (IOException e) {
            throw logged(e);
        }
    }

    @Override
    public void close() throws IOException {
        try {
            in.close();
        }
        catch (IOException e) {
            throw logged(e);
        }
    }

    private static IOException logged(IOException e) {
        log.error("IO exception while streaming content: " + e.getMessage(), e);
        return e;
    }
}
