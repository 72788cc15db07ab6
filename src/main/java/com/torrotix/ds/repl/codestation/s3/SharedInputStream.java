/*
 * Wraps a stream with a byte count and a reference count, closing the wrapped stream when the last
 * holder releases it.
 */
package com.torrotix.ds.repl.codestation.s3;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.input.CountingInputStream;

class SharedInputStream extends CountingInputStream {

    private int refCount;

    public SharedInputStream(InputStream in) {
        super(in);
    }

    void incref() {
        refCount++;
    }

    /**
     * Throws if no incref is outstanding; because in is cleared before closing, the wrapped stream
     * is closed at most once.
     */
    void decref() throws IOException {
        if (refCount == 0) {
            throw new IllegalStateException();
        }
        refCount--;
        if (refCount <= 0) {
            Closeable closeable = in;
            this.in = null;
            if (closeable != null) {
                closeable.close();
            }
        }
    }
}
