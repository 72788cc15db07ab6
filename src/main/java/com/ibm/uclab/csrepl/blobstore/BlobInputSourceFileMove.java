/*
 * Blob input from a file that the store may move into place: the caller gives the file up, so a
 * local store renames it into its data directory when it can, and copies it otherwise.
 */
package com.ibm.uclab.csrepl.blobstore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

public class BlobInputSourceFileMove implements BlobInputSource {
    private final File file;

    public BlobInputSourceFileMove(File file) {
        this.file = Objects.requireNonNull(file).getAbsoluteFile();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public boolean isMovable() {
        return true;
    }

    @Override
    public String toString() {
        return "BlobInputSourceFileMove[" + file + "]";
    }
}
