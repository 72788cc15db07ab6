/*
 * Maps artifact set ids to the blob holding each set's item table. Changes are compare-and-set:
 * each returns null when it took effect, and otherwise the value actually stored, which the caller
 * can retry with.
 */
package com.ibm.uclab.csrepl.ptrstore;

import java.io.IOException;
import java.util.UUID;

public interface PtrStore {
    /** The table blob of the set, or null when the set has no pointer. */
    UUID getBlobId(UUID artifactSetId) throws IOException;

    /**
     * Points the set at update when it currently points at expected (or has no pointer); returns
     * null on success, else the blob id found.
     */
    UUID compareAndSetBlobId(UUID artifactSetId, UUID expected, UUID update) throws IOException;

    /**
     * Removes the set's pointer when it points at expected (or is absent); returns null on
     * success, else the blob id found.
     */
    UUID compareAndRemoveBlobId(UUID artifactSetId, UUID expected) throws IOException;

    /** The set's mapping with its geo tags, or null when there is none. */
    IDMapping getMapping(UUID artifactSetId) throws IOException;

    IDMapping compareAndSetMapping(IDMapping expected, IDMapping update) throws IOException;

    IDMapping compareAndRemoveMapping(IDMapping expected) throws IOException;

    /** Reads all mappings in artifact set id order. */
    IDMappingReader getMappingReader() throws IOException;

    void start();

    void stop();
}
