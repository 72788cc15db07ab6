/*
 * The content of one artifact together with its metadata. Closing it closes the item stream and
 * then whatever else was opened to read it (for a single-file read, the reader of the set).
 */
package com.ibm.uclab.csrepl.codestation;

import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

public class CodestationInputStream extends FilterInputStream {
    private final FileMetadata meta;
    private final Closeable onClose;
    private boolean closed;

    public CodestationInputStream(FileMetadata meta, InputStream in) {
        this(meta, in, null);
    }

    public CodestationInputStream(FileMetadata meta, InputStream in, Closeable onClose) {
        super(Objects.requireNonNull(in));
        this.meta = Objects.requireNonNull(meta);
        this.onClose = onClose;
    }

    public FileMetadata getMeta() {
        return meta;
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            super.close();
        }
        finally {
            if (onClose != null) {
                onClose.close();
            }
        }
    }
}
