/*
 * Pairs a blob file's path with its size in bytes for one orphan found by RepoScanner. The path
 * must be non-null; the size is stored as given.
 */
package com.torrotix.ds.tools.csorphanscan;

import java.nio.file.Path;

/**
 * Holds the info for an orphan blob.
 *
 */
class OrphanInfo {
    private final Path path;
    
    private final long size;
    
    
    OrphanInfo(Path path, long size) {
        this.path = path;
        path.getClass();  // null-check
        
        this.size = size;
    }
    
    
    public Path getPath() {
        return path;
    }
    
    
    public long getSize() {
        return size;
    }
}
