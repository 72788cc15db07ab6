/*
 * Makes the sources an assembler takes in.
 */
package com.ibm.uclab.csrepl.codestation;

import java.io.InputStream;

public interface ArtifactSetAssemblerSourceFactory {
    MetadataSource createMetadataSourceFromFileMetadata(FileMetadata meta);

    DataSource createDataSourceFromInputStream(InputStream in);
}
