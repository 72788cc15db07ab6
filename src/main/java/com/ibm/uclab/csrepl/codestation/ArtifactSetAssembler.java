/*
 * Builds an artifact set from metadata and content that arrive separately and in any order, as in
 * a multipart upload: content is taken in as data, metadata as entries, and associate links an
 * entry to the data that is its content. commit builds the set from the entries, in the order they
 * were added; abort drops everything.
 */
package com.ibm.uclab.csrepl.codestation;

import java.io.IOException;

public interface ArtifactSetAssembler {
    boolean isMetadataOnly();

    DataHandle addData(DataSource source) throws IOException;

    MetadataHandle addMetadata(MetadataSource source) throws IOException;

    void associate(MetadataHandle meta, DataHandle data) throws IOException;

    void commit() throws IOException;

    void abort() throws IOException;

    ArtifactSetAssemblerSourceFactory getSourceFactory();
}
