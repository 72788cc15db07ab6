/*
 * Bounded least-recently-used cache that maps keys to runtime objects and fills itself on demand
 * from template objects. getCached derives the key from the template and either returns a hit or
 * creates, checks and stores a new object, while getCachedByKey only looks up. Both run under the
 * cache's monitor, and every hook (onHit, onMiss, onAdd, onReject, onEvict) is called while that
 * lock is held. Statistics live in volatile fields that are incremented through atomic field
 * updaters, so their getters read them without locking.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.commons.util.Check;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;

/**
 * A thread safe cache of runtime objects.
 *
 * The cache can be used to cache runtime objects that contain state with the goal
 * of reusing those same runtime objects again future instead of creating a new runtime
 * object at short notice.
 *
 * Each runtime object must extend the RT type parameter and have a key of K.
 * Each runtime object (RT) can be built from a template (configuration) object (T).
 *
 * @param <K> the cache key type
 * @param <RT> the runtime object type
 * @param <T> the template (configuration) object type
 */
public abstract class RuntimeCache<K, RT, T extends RT> {

    /**
     * Field updaters give atomic increments on the volatile long counters below without an
     * AtomicLong per field. Each named field must stay a volatile long, or newUpdater fails when
     * the class loads.
     */
    private static final AtomicLongFieldUpdater<RuntimeCache> hitCountUpdater
        = AtomicLongFieldUpdater.newUpdater(RuntimeCache.class, "hitCount");

    private static final AtomicLongFieldUpdater<RuntimeCache> missCountUpdater
        = AtomicLongFieldUpdater.newUpdater(RuntimeCache.class, "missCount");

    private static final AtomicLongFieldUpdater<RuntimeCache> evictCountUpdater
        = AtomicLongFieldUpdater.newUpdater(RuntimeCache.class, "evictCount");

    private static final AtomicLongFieldUpdater<RuntimeCache> addCountUpdater
        = AtomicLongFieldUpdater.newUpdater(RuntimeCache.class, "addCount");

    private static final AtomicLongFieldUpdater<RuntimeCache> rejectCountUpdater
        = AtomicLongFieldUpdater.newUpdater(RuntimeCache.class, "rejectCount");

    private final Map<K, RT> cache;

    private final int capacity;

    /**
     * Copied from cache.size() after each accepted put so getSize can read it without the lock;
     * lookups do not update it.
     */
    private volatile int size;

    private volatile long hitCount;

    private volatile long missCount;

    private volatile long evictCount;

    private volatile long addCount;

    private volatile long rejectCount;

    /**
     * Constructor
     *
     * @param capacity the maximum size the cache can grow to
     */
    protected RuntimeCache(int capacity) {
        Check.positive(capacity);

        this.capacity = capacity;

        // create a size-limited LRU cache
        this.cache = new LinkedHashMap<K, RT>(16, 0.75f, true){
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<K,RT> eldest) {
                // expire oldest entry if over limit
                boolean evict = size() > capacity;

                // removeEldestEntry runs after each put. With capacity 10, the 11th distinct key
                // makes size() 11, so the least recently used entry is counted, passed to onEvict
                // and then removed, leaving 10.
                if (evict) {
                    evictCountUpdater.incrementAndGet(RuntimeCache.this);
                    onEvict(eldest.getValue());
                }

                return evict;
            }
        };
    }

    ///////////////////////////////////////////////////////////////////////////
    // Operations

    /**
     * Tries to fetch the runtime object from the cache, returns null if not found.
     * Faster than getCached(T object).
     *
     * Does not add the runtime object to the cache if not found.
     *
     * @param key the cache key
     * @return an existing runtime object or null if not found
     */
    public synchronized RT getCachedByKey(K key) {
        // A null key returns null without counting a miss or calling onMiss.
        if (key == null) {
            return null;
        }

        // Even a lookup reorders the access-ordered map, which is why this read needs the lock.
        RT robject = cache.get(key);

        if (robject == null) {
            missCountUpdater.incrementAndGet(this);
            onMiss(key);
        }
        else {
            hitCountUpdater.incrementAndGet(this);
            onHit(robject);
        }

        return robject;
    }

    /**
     * Fetches a runtime object from the cache.
     * If the cache does not already contain the runtime object, it attempts to
     * initialize the runtime object. If successful, the newly created runtime
     * object is added to the cache.
     *
     * @param object a template object for the runtime object
     * @return an existing runtime object or a newly created runtime object
     */
    public synchronized RT getCached(T object) {
        // A null template returns null without touching the statistics.
        if (object == null) {
            return null;
        }

        // The template is passed to getKey as a runtime object, which works because T extends RT.
        K key = getKey(object);

        RT robject = cache.get(key);

        if (robject == null) {
            missCountUpdater.incrementAndGet(this);
            onMiss(key);

            // create new runtime object
            robject = createRT(object);
            // A rejected object is still returned to the caller but is not stored, so the next
            // call with the same template creates another one.
            if (acceptRT(robject)) {
                cache.put(key, robject);

                // The put may already have evicted an entry, so size is read back from the map
                // rather than incremented.
                size = cache.size();
                addCountUpdater.incrementAndGet(this);
                onAdd(robject);
            }
            else {
                rejectCountUpdater.incrementAndGet(this);
                onReject(robject);
            }
        }
        else {
            hitCountUpdater.incrementAndGet(this);
            onHit(robject);
        }

        return robject;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Stats

    public int getSize() {
        return this.size;
    }

    public int getCapacity() {
        return this.capacity;
    }

    /**
     * The counters are read without the lock; each value is current, but together they are not a
     * consistent snapshot.
     */
    public long getHitCount() {
        return this.hitCount;
    }

    public long getMissCount() {
        return this.missCount;
    }

    public long getEvictCount() {
        return this.evictCount;
    }

    public long getAddCount() {
        return this.addCount;
    }

    public long getRejectCount() {
        return this.rejectCount;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Central methods (must implement)

    /**
     * Creates a new runtime object from a template object.
     *
     * @param object the template object
     * @return the new runtime object
     */
    protected abstract RT createRT(T object);

    /**
     * Gets the cache key for a runtime object.
     *
     * @param object the runtime object
     * @return the cache key
     */
    protected abstract K getKey(RT object);

    ///////////////////////////////////////////////////////////////////////////
    // Cache event handlers (may override)

    /**
     * Decides if a newly created runtime object should be accepted
     * into the cache.
     *
     * Default implementation accepts all runtime objects.
     *
     * @param object the runtime object
     * @return true to accept, false to reject
     */
    protected boolean acceptRT(RT object) {
        // Called once for each newly created object before it is stored; returning false sends the
        // object to onReject instead.
        return true;
    }

    /**
     * Event handler called when a new runtime object was accepted by the
     * cache.
     *
     * @param object the runtime object
     */
    protected void onAdd(RT object) {
    }

    /**
     * Event handler called when a new runtime object was rejected by the
     * cache.
     *
     * @param object the runtime object
     */
    protected void onReject(RT object) {
    }

    /**
     * Event handler called when a runtime object was evicted from the
     * cache. The least recently used object is evicted when the cache
     * grows beyond its capacity.
     *
     * @param object the runtime object
     */
    protected void onEvict(RT object) {
    }

    /**
     * Event handler called when a runtime object was successfully
     * fetched from the cache.
     *
     * @param object the runtime object
     */
    protected void onHit(RT object) {
    }

    /**
     * Event handler called when a runtime object was searched for but
     * was not found in the cache.
     *
     * @param key the key for the runtime object
     */
    protected void onMiss(K key) {
    }
}
