/*
 * Wraps another ArtifactSetAssembler and forwards every call to it unchanged, except commit, which
 * brackets the wrapped commit with two calls on the codestation service. The artifact set id is
 * read from the id source at commit time rather than at construction, so it is whatever id the
 * source holds when commit runs.
 */
package com.torrotix.ds.repl.codestation;

import com.ibm.uclab.csrepl.codestation.ArtifactSetAssembler;
import com.ibm.uclab.csrepl.codestation.ArtifactSetAssemblerOptions;
import com.ibm.uclab.csrepl.codestation.ArtifactSetAssemblerSourceFactory;
import com.ibm.uclab.csrepl.codestation.DataHandle;
import com.ibm.uclab.csrepl.codestation.DataSource;
import com.ibm.uclab.csrepl.codestation.MetadataHandle;
import com.ibm.uclab.csrepl.codestation.MetadataSource;

import java.io.IOException;
import java.util.UUID;

class ArtifactSetAssemblerUCD implements ArtifactSetAssembler {

    private final CodestationServiceUCD cs;
    private final ArtifactSetAssembler assembler;
    private final ArtifactSetAssemblerOptions.ArtifactSetIdSource idSource;

    ArtifactSetAssemblerUCD(CodestationServiceUCD cs, ArtifactSetAssembler assembler,
            ArtifactSetAssemblerOptions.ArtifactSetIdSource idSource) {
        this.cs = cs;
        this.assembler = assembler;
        this.idSource = idSource;
    }

    @Override
    public boolean isMetadataOnly() {
        return assembler.isMetadataOnly();
    }

    @Override
    public DataHandle addData(DataSource source) throws IOException {
        return assembler.addData(source);
    }

    @Override
    public MetadataHandle addMetadata(MetadataSource source) throws IOException {
        return assembler.addMetadata(source);
    }

    @Override
    public void associate(MetadataHandle meta, DataHandle data) throws IOException {
        assembler.associate(meta, data);
    }

    @Override
    public void commit() throws IOException {
        // Order matters here: cs.upgrade(id) runs before the wrapped commit, and the size on disk
        // is recorded only after that commit returns, so a commit that throws skips
        // updateSizeOnDisk entirely.
        UUID id = idSource.getArtifactSetId();
        cs.upgrade(id);
        assembler.commit();
        cs.updateSizeOnDisk(id);
    }

    @Override
    public void abort() throws IOException {
        assembler.abort();
    }

    @Override
    public ArtifactSetAssemblerSourceFactory getSourceFactory() {
        return assembler.getSourceFactory();
    }

}
