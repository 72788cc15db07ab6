/*
 * One entry of a version's file tree at one level, as LazyLoadTreeFilter builds it: a file, or a
 * folder with the totals of the files below it.
 */
package com.torrotix.ds.web.rest.config;

import com.ibm.uclab.csrepl.codestation.FileMetadata;

public class TreeItem {
    /** Last segment of the path (the whole path for z/OS containers). */
    public String name;
    /** Path relative to the root of the version, without leading or trailing slash. */
    public String path;
    /** True for a folder. */
    public boolean dir;
    /** True for a folder that has entries below it. */
    public boolean parent;
    /** Sum of the lengths of the files below a folder. */
    public long totalSize;
    /** Number of files below a folder. */
    public long totalCount;
    /** The metadata stored for this exact path; null for a folder known only from its children. */
    public FileMetadata meta;

    public TreeItem(String name, String path) {
        this.name = name;
        this.path = path;
    }

    @Override
    public String toString() {
        return (dir ? "dir " : "file ") + path;
    }
}
