/*
 * Caches read-only snapshot views keyed by snapshot id and version, and fills in the hooks of
 * RuntimeCache to do so. createRT wraps a Snapshot in an ImmutableReadableSnapshot, getKey derives
 * a SnapshotKey from that view, and acceptRT admits the view only if it carries enough
 * configuration versions. The threshold is read once from a system property when the cache is
 * built and stays fixed for the life of the cache. The add, evict, hit, miss and reject hooks only
 * write debug log lines, except onMiss, which first runs the inherited behaviour.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.commons.util.Check;
import com.torrotix.ds.subsys.deploy.config.ImmutableReadableSnapshot;
import com.torrotix.ds.subsys.deploy.config.ReadableSnapshot;
import com.torrotix.ds.subsys.deploy.config.Snapshot;

import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * The SnapshotCache is a cache of frequently accessed Snapshots. It excludes
 * Snapshots with less than a minimum number of configuration versions, unless
 * that minimum is set to 0.
 */
public class SnapshotCache extends RuntimeCache<SnapshotCache.SnapshotKey, ReadableSnapshot, Snapshot> {
    private final static Logger log = Logger.getLogger(SnapshotCache.class);
    /**
     * The property name is the class name plus ".minConfigToCache", so the threshold is set with
     * -D followed by that name and =N on the JVM command line.
     */
    private final static String MIN_CONFIG_TO_CACHE_KEY = SnapshotCache.class.getName() + ".minConfigToCache";
    /**
     * Default system-level setting for minimum number of configuration versions in
     * snapshot for which a snapshot should be cached.
     */
    final static int MIN_CONFIG_TO_CACHE_DEFAULT = 10000;
    
    /**
     * Never negative. A value of 0 admits every snapshot; any positive N admits only immutable
     * snapshot views with at least N configuration versions.
     */
    final int minConfigToCache;
    
    /**
     * Key to a Snapshot cache entry.
     */
    public final static class SnapshotKey {
        /**
         * Id and version together identify one saved state of a snapshot, so a new version of the
         * same snapshot gets a different key.
         */
        private final UUID id;
        private final long version;
        
        /**
         * Creates SnapshotKey for Snapshot.
         * 
         * @param snapshot the Snapshot
         */
        public SnapshotKey(final ReadableSnapshot snapshot) {
            this.id = snapshot.getId();
            this.version = snapshot.getVersion();
            
            // The id must not be null, because equals, hashCode and isKeyFor dereference it
            // without a check.
            Check.nonNull(this.id);
        }

        /**
         * Reports whether arg is also a SnapshotKey for the equivalent 
         * Snapshot version.
         * 
         * @param obj the Object
         * @return true if the key is for the same representation of the Snapshot,
         * false otherwise
         */
        @Override
        public boolean equals(final Object obj) {
            if (obj instanceof SnapshotKey) {
                final SnapshotKey rhs = (SnapshotKey) obj;
                return this.id.equals(rhs.id) && this.version == rhs.version;
            }
            else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            int result = 13;
            result = 31 * result + this.id.hashCode();
            // Folds the 64-bit version into 32 bits by xoring its high and low halves, so keys
            // that are equal under equals always get the same hash.
            result = 31 * result + (int)(this.version ^ (this.version >>> 32));
            return result;
        }
        
        @Override
        public String toString() {
            return String.format("Snapshot-%s:%d",
                                 this.id,
                                 this.version);
        }

        /**
         * Reports whether this key represents Snapshot.
         * 
         * @param snapshot the Snapshot
         * @return true if the key is for given Snapshot
         */
        public boolean isKeyFor(final ReadableSnapshot snapshot) {
            final UUID snapshotId = snapshot.getId();
            // The identity test is only a shortcut. A null id from the snapshot fails UUID.equals,
            // so the method returns false.
            if (this.id == snapshotId || this.id.equals(snapshotId)) {
                return this.version == snapshot.getVersion();    
            }
            else {
                return false;
            }
        }
    }
    
    /**
     * Creates a SnapshotCache with given capacity.
     * 
     * @param capacity the capacity of cache
     */
    public SnapshotCache(final int capacity) {
        super(capacity);
        this.minConfigToCache = getMinConfigToCacheSystemSetting();
    }

    @Override
    protected ReadableSnapshot createRT(final Snapshot object) {
        return new ImmutableReadableSnapshot(object);
    }

    @Override
    protected SnapshotKey getKey(final ReadableSnapshot robject) {
        return new SnapshotKey(robject);
    }

    @Override
    protected boolean acceptRT(final ReadableSnapshot robject) {
        // With the threshold at 0, even views that are not ImmutableReadableSnapshot are accepted.
        if (this.minConfigToCache == 0) { // select all snapshots
            return true;
        }
        
        // When the threshold is positive, any other ReadableSnapshot type is rejected, because
        // only ImmutableReadableSnapshot exposes a configuration version count. With the default
        // of 10000, a snapshot with 9999 versions is rejected and one with 10000 is accepted.
        if (robject instanceof ImmutableReadableSnapshot) {
            final ImmutableReadableSnapshot snapshot = (ImmutableReadableSnapshot) robject;
            if (snapshot.getConfigurationVersionCount() >= this.minConfigToCache) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onAdd(final ReadableSnapshot robject) {
        if (log.isDebugEnabled()) {
            log.debug(String.format("Cache add: snapshot=%s version=%d",
                                    robject.getId(),
                                    robject.getVersion()));
        }
    }

    @Override
    protected void onEvict(final ReadableSnapshot robject) {
        if (log.isDebugEnabled()) {
            log.debug(String.format("Cache evict: snapshot=%s version=%d",
                                    robject.getId(),
                                    robject.getVersion()));
        }
    }

    @Override
    protected void onHit(final ReadableSnapshot robject) {
        if (log.isDebugEnabled()) {
            log.debug(String.format("Cache hit: snapshot=%s version=%d",
                                    robject.getId(),
                                    robject.getVersion()));
        }
    }

    @Override
    protected void onMiss(final SnapshotKey key) {
        // Runs the inherited miss handling before logging; the other hooks only log.
        super.onMiss(key);
        if (log.isDebugEnabled()) {
            log.debug(String.format("Cache miss: snapshot=%s version=%d",
                                    key.id,
                                    key.version));
        }
    }

    @Override
    protected void onReject(final ReadableSnapshot robject) {
        if (log.isDebugEnabled()) {
            log.debug(String.format("Cache reject: snapshot=%s version=%d",
                                    robject.getId(),
                                    robject.getVersion()));
        }
    }
    
    private int getMinConfigToCacheSystemSetting() {
        // Integer.getInteger returns the default when the property is missing or is not a valid
        // integer.
        int setting = Integer.getInteger(MIN_CONFIG_TO_CACHE_KEY, MIN_CONFIG_TO_CACHE_DEFAULT);
        // A negative value is treated as unset rather than as "cache nothing", so a setting of -5
        // becomes 10000.
        if (setting < 0) {
            setting = MIN_CONFIG_TO_CACHE_DEFAULT;
        }
        return setting;
    }
}
