/*
 * The multipart upload body produced by an uploading builder's reader, as an InputStream for the
 * HTTP request. Closing it tells the reader that nobody reads any more, which fails a blocked add.
 */
package com.ibm.uclab.csrepl.streams;

import com.ibm.uclab.csrepl.client.ArtifactSetReaderImpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

public class ArtifactSetReaderInputStream extends InputStream {
    private final ArtifactSetReaderImpl reader;

    public ArtifactSetReaderInputStream(ArtifactSetReaderImpl reader) {
        this.reader = Objects.requireNonNull(reader);
    }

    /** The multipart boundary of the body. */
    public String getBoundary() {
        return reader.getBoundary();
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        int n;
        do {
            n = reader.read(b, 0, 1);
        } while (n == 0);
        return (n < 0) ? -1 : (b[0] & 0xff);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return reader.read(b, off, len);
    }

    @Override
    public int available() {
        return reader.available();
    }

    @Override
    public void close() {
        reader.closeRead();
    }
}
