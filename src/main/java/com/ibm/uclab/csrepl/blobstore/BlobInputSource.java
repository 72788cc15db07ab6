/*
 * Where the bytes of a new blob come from. A store reads them through getInputStream; a local
 * store may instead take over the source file when getFile names one and isMovable allows it.
 */
package com.ibm.uclab.csrepl.blobstore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface BlobInputSource {
    /**
     * Opens the content; the caller closes the stream.
     */
    InputStream getInputStream() throws IOException;

    /**
     * The file holding the content, or null when the content is not in a file.
     */
    File getFile();

    /**
     * True when the store may move getFile into place instead of copying it.
     */
    boolean isMovable();
}
