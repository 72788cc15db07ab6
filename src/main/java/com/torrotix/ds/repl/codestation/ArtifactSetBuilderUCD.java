/*
 * Wraps another ArtifactSetBuilder, forwarding each call unchanged except commit, which also
 * records the size on disk for the artifact set id fixed at construction.
 */
package com.torrotix.ds.repl.codestation;

import com.ibm.uclab.csrepl.codestation.ArtifactSetBuilder;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.torrotix.commons.fileutils.filelister.FileLister;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

class ArtifactSetBuilderUCD implements ArtifactSetBuilder {

    private final CodestationServiceUCD cs;
    private final ArtifactSetBuilder builder;
    private final UUID artifactSetId;

    ArtifactSetBuilderUCD(CodestationServiceUCD cs, ArtifactSetBuilder builder, UUID artifactSetId) {
        this.cs = cs;
        this.builder = builder;
        this.artifactSetId = artifactSetId;
    }

    @Override
    public void addFromLister(FileLister lister) throws IOException {
        builder.addFromLister(lister);
    }

    @Override
    public void addItem(FileMetadata meta, InputStream content) throws IOException {
        builder.addItem(meta, content);
    }

    @Override
    public void commit() throws IOException {
        // The size is updated only after the wrapped commit returns; if it throws,
        // updateSizeOnDisk is skipped, and abort never touches the stored size.
        builder.commit();
        cs.updateSizeOnDisk(artifactSetId);
    }

    @Override
    public void abort() throws IOException {
        builder.abort();
    }

    @Override
    public boolean isMetadataOnly() {
        return builder.isMetadataOnly();
    }

}
