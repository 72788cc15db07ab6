/*
 * Keeps, for each artifact set, the id of the blob holding its current item table, over the
 * pointer store. A set with no pointer has no content yet.
 */
package com.ibm.uclab.csrepl.asm;

import com.ibm.uclab.csrepl.ptrstore.IDMapping;
import com.ibm.uclab.csrepl.ptrstore.IDMappingReader;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;

public interface ArtifactSetManager {
    /** The id of the server this manager belongs to. */
    UUID getId();

    /** The set's table blob, or null when the set has no content. */
    UUID getBlobId(UUID artifactSetId) throws IOException;

    /** Points the set at a new table blob; returns the blob it pointed at before, or null. */
    UUID setBlobId(UUID artifactSetId, UUID blobId) throws IOException;

    /** Removes the set's pointer; returns the blob it pointed at, or null when there was none. */
    UUID removeBlobId(UUID artifactSetId) throws IOException;

    /** The set's mapping with its geo tags, or null when the set has no pointer. */
    IDMapping getMapping(UUID artifactSetId) throws IOException;

    /** Reads all mappings in artifact set id order. */
    IDMappingReader getMappingReader() throws IOException;

    Set<String> getGeoTags(UUID artifactSetId) throws IOException;

    void setGeoTags(UUID artifactSetId, Collection<String> geoTags) throws IOException;

    void start();

    void stop();
}
