/*
 * The artifact store: each artifact set (a component version or a Java package, by id) holds a
 * tree of files, directories and symlinks with their metadata. Sets are read whole, by file or as
 * metadata, written through builders and assemblers, and deleted.
 */
package com.ibm.uclab.csrepl.codestation;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

public interface CodestationService {
    /**
     * One artifact's content and metadata; FileNotFoundException when the set has no such path.
     */
    CodestationInputStream openFile(UUID artifactSetId, String path) throws IOException;

    ArtifactSetReader openArtifactSet(UUID artifactSetId, Filter filter) throws IOException;

    /**
     * Writes the set's artifacts into the zip, each entry's name prefixed with pathPrefix.
     */
    void addToZip(UUID artifactSetId, ZipArchiveOutputStream zip, String pathPrefix) throws IOException;

    /** Metadata of the set's artifacts that the filter accepts (all for a null filter). */
    List<FileMetadata> getMetadata(UUID artifactSetId, Filter filter) throws IOException;

    void deleteArtifactSet(UUID artifactSetId) throws IOException;

    ArtifactSetBuilder createBuilder(UUID artifactSetId) throws IOException;

    ArtifactSetAssembler createAssembler(ArtifactSetAssemblerOptions options) throws IOException;

    ArtifactSetBuilder createMetadataOnlyBuilder(UUID artifactSetId) throws IOException;

    boolean isMetadataOnly(UUID artifactSetId) throws IOException;

    /** Bytes the set's blobs take up. */
    long estimateDiskUsage(UUID artifactSetId) throws IOException;

    Set<String> getGeoTags(UUID artifactSetId) throws IOException;

    void setGeoTags(UUID artifactSetId, Collection<String> geoTags) throws IOException;

    void start();

    void stop();
}
