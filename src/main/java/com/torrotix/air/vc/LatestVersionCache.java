/*
 * Latest relative version of each path as seen at one commit. The repository keeps a single
 * instance and replaces it when a transaction starting at another commit asks for it, so the
 * entries are valid for every transaction that started at the same commit. Shared between
 * threads, hence the concurrent map.
 */
package com.torrotix.air.vc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class LatestVersionCache {
    /**
     * Upper bound on the number of paths kept; once reached the cache is cleared and refilled,
     * which only costs extra lookups.
     */
    private static final int MAX_ENTRIES =
            Integer.getInteger("com.torrotix.air.vc.LatestVersionCache.maxEntries", 100000);

    /** the commit the cached versions belong to */
    final long commit;

    private final Map<String, Integer> versions = new ConcurrentHashMap<String, Integer>();

    LatestVersionCache(long commit) {
        this.commit = commit;
    }

    void put(String path, Integer version) {
        if (path == null || version == null) {
            return;
        }
        if (versions.size() >= MAX_ENTRIES) {
            versions.clear();
        }
        versions.put(path, version);
    }

    /**
     * @return the cached latest version of the path, or null if unknown
     */
    Integer get(String path) {
        if (path == null) {
            return null;
        }
        return versions.get(path);
    }
}
