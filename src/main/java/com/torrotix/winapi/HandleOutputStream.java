/*
 * Part of the Windows API stand-in (see WinApi): writes go through WinApi.WriteFile, which is not
 * available off Windows.
 */
package com.torrotix.winapi;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes to a file or pipe handle.
 */
public class HandleOutputStream extends OutputStream {

    private final Handle handle;
    private final boolean closeHandle;
    private boolean closed;

    /**
     * @param handle the handle to write.
     * @param closeHandle whether closing the stream closes the handle.
     */
    public HandleOutputStream(Handle handle, boolean closeHandle) {
        if (handle == null) {
            throw new NullPointerException("handle");
        }
        this.handle = handle;
        this.closeHandle = closeHandle;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        if (off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        }
        if (closed) {
            throw new IOException("Stream closed");
        }
        try {
            while (len > 0) {
                int n = WinApi.WriteFile(handle, b, off, len);
                off += n;
                len -= n;
            }
        }
        catch (WindowsException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * WriteFile hands the bytes over without buffering here, so there is nothing to flush.
     */
    @Override
    public synchronized void flush() throws IOException {
        if (closed) {
            throw new IOException("Stream closed");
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
