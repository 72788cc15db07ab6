/*
 * An opened blob: its content stream (the whole blob or one range of it), the Content-Range of a
 * ranged read (null for a whole read) and the full blob length (-1 when unknown). The content can
 * be replaced by a wrapping stream, as BmResource does for hashing and logging.
 */
package com.ibm.uclab.csrepl.blobstore;

import com.ibm.uclab.csrepl.http.range.ByteContentRange;

import java.io.InputStream;
import java.util.Objects;

public class OpenBlobResponse {
    private InputStream content;
    private final ByteContentRange contentRange;
    private final long blobLength;

    public OpenBlobResponse(InputStream content, ByteContentRange contentRange, long blobLength) {
        this.content = Objects.requireNonNull(content);
        this.contentRange = contentRange;
        this.blobLength = blobLength;
    }

    public InputStream getContent() {
        return content;
    }

    public void setContent(InputStream content) {
        this.content = Objects.requireNonNull(content);
    }

    public ByteContentRange getContentRange() {
        return contentRange;
    }

    public long getBlobLength() {
        return blobLength;
    }
}
