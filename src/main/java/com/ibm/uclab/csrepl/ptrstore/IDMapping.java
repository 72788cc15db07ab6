/*
 * One pointer of the pointer store: an artifact set id, the id of the blob holding the set's item
 * table, and the set's geo tags (status names). Immutable; withGeoTags returns a copy. toString is
 * the line form served by the mapping listing: "<setId> <blobId>" followed by the tags, each after
 * one space.
 */
package com.ibm.uclab.csrepl.ptrstore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class IDMapping {
    private final UUID artifactSetId;
    private final UUID blobId;
    private final List<String> geoTags;

    public IDMapping(UUID artifactSetId, UUID blobId) {
        this(artifactSetId, blobId, Collections.<String>emptyList());
    }

    private IDMapping(UUID artifactSetId, UUID blobId, List<String> geoTags) {
        this.artifactSetId = Objects.requireNonNull(artifactSetId);
        this.blobId = blobId;
        this.geoTags = geoTags;
    }

    /**
     * A copy with the given tags; the collection is copied, so later changes to it do not show.
     */
    public IDMapping withGeoTags(Collection<String> tags) {
        List<String> copy = (tags == null || tags.isEmpty())
                ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(tags));
        return new IDMapping(artifactSetId, blobId, copy);
    }

    public UUID getArtifactSetId() {
        return artifactSetId;
    }

    public UUID getBlobId() {
        return blobId;
    }

    public List<String> getGeoTags() {
        return geoTags;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IDMapping)) {
            return false;
        }
        IDMapping other = (IDMapping) o;
        return artifactSetId.equals(other.artifactSetId)
                && Objects.equals(blobId, other.blobId)
                && geoTags.equals(other.geoTags);
    }

    @Override
    public int hashCode() {
        return Objects.hash(artifactSetId, blobId, geoTags);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(artifactSetId).append(' ').append(blobId);
        for (String tag : geoTags) {
            sb.append(' ').append(tag);
        }
        return sb.toString();
    }
}
