/*
 * Options of an artifact set assembler: where the target set's id comes from (asked only at
 * commit, so it may be decided by data that arrives during the upload) and whether the set holds
 * metadata only.
 */
package com.ibm.uclab.csrepl.codestation;

import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

public class ArtifactSetAssemblerOptions {
    public interface ArtifactSetIdSource {
        UUID getArtifactSetId() throws IOException;
    }

    private ArtifactSetIdSource artifactSetIdSource;
    private boolean metadataOnly;

    public ArtifactSetIdSource getArtifactSetIdSource() {
        return artifactSetIdSource;
    }

    public void setArtifactSetIdSource(ArtifactSetIdSource artifactSetIdSource) {
        this.artifactSetIdSource = artifactSetIdSource;
    }

    /** Sets a source that always answers the given id. */
    public void setArtifactSetId(UUID artifactSetId) {
        Objects.requireNonNull(artifactSetId);
        this.artifactSetIdSource = () -> artifactSetId;
    }

    public boolean isMetadataOnly() {
        return metadataOnly;
    }

    public void setMetadataOnly(boolean metadataOnly) {
        this.metadataOnly = metadataOnly;
    }
}
