/*
 * Reads the artifacts of an artifact set one after another, each with its metadata.
 */
package com.ibm.uclab.csrepl.codestation;

import java.io.Closeable;
import java.io.IOException;

public interface ArtifactSetReader extends Closeable {
    /** The next artifact, or null after the last one. */
    CodestationInputStream read() throws IOException;

    /** The artifact with this path, or null when the set has none. */
    CodestationInputStream read(String path) throws IOException;

    /** True when the set holds metadata only. */
    boolean isMetadataOnly() throws IOException;

    @Override
    void close() throws IOException;
}
