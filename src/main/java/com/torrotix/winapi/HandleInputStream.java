/*
 * Part of the Windows API stand-in (see WinApi): reads go through WinApi.ReadFile, which is not
 * available off Windows.
 */
package com.torrotix.winapi;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads from a file or pipe handle.
 */
public class HandleInputStream extends InputStream {

    private final Handle handle;
    private final boolean closeHandle;
    private boolean closed;

    /**
     * @param handle the handle to read.
     * @param closeHandle whether closing the stream closes the handle.
     */
    public HandleInputStream(Handle handle, boolean closeHandle) {
        if (handle == null) {
            throw new NullPointerException("handle");
        }
        this.handle = handle;
        this.closeHandle = closeHandle;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        int n;
        do {
            n = read(b, 0, 1);
        } while (n == 0);
        return (n < 0) ? -1 : (b[0] & 0xFF);
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        if (off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        }
        if (closed) {
            throw new IOException("Stream closed");
        }
        if (len == 0) {
            return 0;
        }
        try {
            return WinApi.ReadFile(handle, b, off, len);
        }
        catch (WindowsException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public synchronized void close() throws IOException {
        if (!closed) {
            closed = true;
            if (closeHandle) {
                try {
                    handle.close();
                }
                catch (WindowsException e) {
                    throw new IOException(e.getMessage(), e);
                }
            }
        }
    }
}
