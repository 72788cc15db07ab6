/*
 * Key of the repository's persistent record cache. The text is a handle string, either path.version
 * or path#commit; a commit key maps to another CacheKey, a version key to the cached record.
 */
package com.torrotix.air.vc;

import java.io.Serializable;

public final class CacheKey
implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String key;

    public CacheKey(String key) {
        if (key == null) {
            throw new IllegalArgumentException("Cache key cannot be null");
        }
        this.key = key;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CacheKey)) {
            return false;
        }
        return key.equals(((CacheKey) obj).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
