/*
 * Artifact set manager over a pointer store. Pointer changes are compare-and-set loops: the current
 * value is read, and the change is retried with whatever value the store reports until it takes
 * effect, so concurrent writers never lose an update silently. Listing all mappings is checked
 * against the optional AsmSecurity. Replication is a switch the server turns off; with it off the
 * manager only ever looks at its own pointer store.
 */
package com.ibm.uclab.csrepl.asm;

import com.ibm.uclab.csrepl.asm.security.AsmSecurity;
import com.ibm.uclab.csrepl.bm.BlobManager;
import com.ibm.uclab.csrepl.ptrstore.IDMapping;
import com.ibm.uclab.csrepl.ptrstore.IDMappingReader;
import com.ibm.uclab.csrepl.ptrstore.PtrStore;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * The id, pointer store and blob manager are fixed at construction; replicationEnabled and
 * security can be changed at any time afterwards, and are volatile so other threads see the change
 * without locking.
 */
public class ArtifactSetManagerImpl implements ArtifactSetManager {
    private static final Logger log = Logger.getLogger(ArtifactSetManagerImpl.class);

    /** Bounds the compare-and-set retries, so a store that never agrees cannot loop forever. */
    private static final int MAX_CAS_ATTEMPTS = 100;

    private final UUID id;
    private final PtrStore ptrStore;
    private final BlobManager blobManager;

    private volatile boolean replicationEnabled = true;
    private volatile AsmSecurity security;

    /**
     * Each argument must be non-null; a null throws NullPointerException here instead of on first
     * use.
     */
    public ArtifactSetManagerImpl(UUID id, PtrStore ptrStore, BlobManager blobManager) {
        this.id = Objects.requireNonNull(id);
        this.ptrStore = Objects.requireNonNull(ptrStore);
        this.blobManager = Objects.requireNonNull(blobManager);
    }

    @Override
    public UUID getId() {
        return id;
    }

    public BlobManager getBlobManager() {
        return blobManager;
    }

    public boolean isReplicationEnabled() {
        return replicationEnabled;
    }

    public void setReplicationEnabled(boolean replicationEnabled) {
        this.replicationEnabled = replicationEnabled;
    }

    public AsmSecurity getSecurity() {
        return security;
    }

    /** A null security object leaves the mapping listing unchecked. */
    public void setSecurity(AsmSecurity security) {
        this.security = security;
    }

    @Override
    public UUID getBlobId(UUID artifactSetId) throws IOException {
        return ptrStore.getBlobId(Objects.requireNonNull(artifactSetId));
    }

    @Override
    public UUID setBlobId(UUID artifactSetId, UUID blobId) throws IOException {
        Objects.requireNonNull(artifactSetId);
        Objects.requireNonNull(blobId);
        // This is the first guess at the current pointer; it is null when the set has no pointer
        // yet.
        UUID expected = ptrStore.getBlobId(artifactSetId);
        for (int attempt = 0; attempt < MAX_CAS_ATTEMPTS; attempt++) {
            // The store answers null when the swap took effect, and otherwise returns the pointer
            // it actually holds, which becomes the next guess. For example, with expected A while
            // another writer has set B, the store returns B and the next attempt swaps B for
            // blobId.
            UUID found = ptrStore.compareAndSetBlobId(artifactSetId, expected, blobId);
            if (found == null) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Set blob id: asid=%s old=%s new=%s", artifactSetId, expected, blobId));
                }
                // The returned old value is the guess that matched, so callers learn exactly which
                // blob they replaced.
                return expected;
            }
            expected = found;
        }
        // This is reached only after MAX_CAS_ATTEMPTS swaps in a row each found a different value.
        throw new IOException("Concurrent updates kept the pointer from changing: " + artifactSetId);
    }

    @Override
    public UUID removeBlobId(UUID artifactSetId) throws IOException {
        Objects.requireNonNull(artifactSetId);
        UUID expected = ptrStore.getBlobId(artifactSetId);
        for (int attempt = 0; attempt < MAX_CAS_ATTEMPTS; attempt++) {
            // This uses the same retry scheme as setBlobId: null means the pointer was removed
            // while it still held expected, and otherwise the reported value is tried next.
            UUID found = ptrStore.compareAndRemoveBlobId(artifactSetId, expected);
            if (found == null) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Removed blob id: asid=%s old=%s", artifactSetId, expected));
                }
                return expected;
            }
            expected = found;
        }
        throw new IOException("Concurrent updates kept the pointer from being removed: " + artifactSetId);
    }

    @Override
    public IDMapping getMapping(UUID artifactSetId) throws IOException {
        return ptrStore.getMapping(Objects.requireNonNull(artifactSetId));
    }

    @Override
    public IDMappingReader getMappingReader() throws IOException {
        // The volatile field is read once, so the null check and the call use the same object even
        // if setSecurity runs in between.
        AsmSecurity sec = security;
        if (sec != null) {
            // A refusal throws before the store's reader is opened, so there is nothing to close.
            sec.assertCanGetMappings();
        }
        return ptrStore.getMappingReader();
    }

    @Override
    public Set<String> getGeoTags(UUID artifactSetId) throws IOException {
        IDMapping mapping = getMapping(artifactSetId);
        if (mapping == null) {
            return Collections.emptySet();
        }
        // The tags are copied into a new insertion-ordered set, so the result keeps the mapping's
        // order, later changes to the mapping's collection do not show through, and callers cannot
        // modify it.
        return Collections.unmodifiableSet(new LinkedHashSet<>(mapping.getGeoTags()));
    }

    @Override
    public void setGeoTags(UUID artifactSetId, Collection<String> geoTags) throws IOException {
        IDMapping expected = getMapping(artifactSetId);
        // Geo tags only attach to an existing pointer; this method never creates a set.
        if (expected == null) {
            throw new IOException("No such artifact set: " + artifactSetId);
        }
        for (int attempt = 0; attempt < MAX_CAS_ATTEMPTS; attempt++) {
            // The replacement is rebuilt from the latest mapping on each attempt, so a blob id
            // changed by another writer between attempts is kept and only the tags are replaced.
            IDMapping found = ptrStore.compareAndSetMapping(expected, expected.withGeoTags(geoTags));
            if (found == null) {
                return;
            }
            expected = found;
        }
        throw new IOException("Concurrent updates kept the geo tags from changing: " + artifactSetId);
    }

    @Override
    public void start() {
        // Only the pointer store is started and stopped here; the blob manager's life cycle is not
        // handled by this class.
        ptrStore.start();
    }

    @Override
    public void stop() {
        ptrStore.stop();
    }
}
