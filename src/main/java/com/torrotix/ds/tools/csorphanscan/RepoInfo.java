/*
 * Holds results that the scanning work units fill in concurrently. The collections are plain
 * unsynchronized ones returned by reference, so every writer must synchronize on the returned
 * collection itself, as the scanners do.
 */
package com.torrotix.ds.tools.csorphanscan;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.LongAdder;

/**
 * Holds the info for repository.
 * Used to pass work collection between different classes during 
 * processing.
 *
 */
class RepoInfo {
    /**
     * Filled by the metadata scanners and read by the prefix-directory scans. Those reads take no
     * lock, so the set must be complete before directory scanning starts.
     */
    private final Set<UUID> referencedBlobIds;
    /**
     * Keyed by blob UUID and filled in batches by ScanPrefixDirectory.flush, which locks this map.
     */
    private final Map<UUID, OrphanInfo> orphanedBlobs;
    /**
     * blobCount and blobByteCount cover every regular UUID-named blob file seen, recent ones
     * included. newBlobCount and newBlobByteCount cover the subset skipped as too recent to judge.
     */
    private final LongAdder blobCount;
    private final LongAdder blobByteCount;
    private final LongAdder newBlobCount;
    private final LongAdder newBlobByteCount;
    private final LongAdder versionCount;
    
    RepoInfo() {
        referencedBlobIds = new HashSet<>();
        orphanedBlobs = new HashMap<>();
        
        // LongAdder is thread-safe, so no extra synchronization is needed
        // for these counters.
        blobCount = new LongAdder();
        blobByteCount = new LongAdder();
        newBlobCount = new LongAdder();
        newBlobByteCount = new LongAdder();
        versionCount = new LongAdder();
    }
    
    
    public Set<UUID> getReferencedBlobIds() {
        return referencedBlobIds;
    }
    
    
    public Map<UUID, OrphanInfo> getOrphanedBlobs() {
        return orphanedBlobs;
    }
    
    
    public LongAdder getBlobCount() {
        return blobCount;
    }
    
    
    public LongAdder getBlobByteCount() {
        return blobByteCount;
    }
    
    
    public LongAdder getNewBlobCount() {
        return newBlobCount;
    }
    
    
    public LongAdder getNewBlobByteCount() {
        return newBlobByteCount;
    }
    
    
    public LongAdder getVersionCount() {
        return versionCount;
    }
}
