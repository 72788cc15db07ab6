/*
 * Builds the next content of an artifact set: items are added on top of what the set holds, and
 * commit publishes them all at once, while abort drops them. After commit or abort the builder is
 * closed; calling abort after commit is allowed and does nothing.
 */
package com.ibm.uclab.csrepl.codestation;

import com.torrotix.commons.fileutils.filelister.FileLister;

import java.io.IOException;
import java.io.InputStream;

public interface ArtifactSetBuilder {
    /** Adds every entry the lister lists, read from the lister's base directory. */
    void addFromLister(FileLister lister) throws IOException;

    /**
     * Adds one item. A directory takes no content, a symlink takes its target as content; the
     * caller keeps ownership of the stream.
     */
    void addItem(FileMetadata meta, InputStream content) throws IOException;

    void commit() throws IOException;

    void abort() throws IOException;

    /** True when the builder records metadata only and stores no content. */
    boolean isMetadataOnly();
}
