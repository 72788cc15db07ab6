/*
 * Central object of the versioned configuration store, tying together the transaction manager,
 * helper registry, configuration and HA lock manager. Each thread holds at most one Session,
 * created by createSession and released by unbindSession. The commit counter is read as the
 * highest vc_commit id, and a row lock on CommitLock serializes commits. Two caches live here: a
 * heap-sized JCache for persistent records, created per instance under a random name and destroyed
 * on shutdown, and a single LatestVersionCache that is replaced whenever a different commit asks
 * for it. start runs the pre-start metadata generators and may launch the daemon metadata thread;
 * awaitShutdown stops it.
 */
package com.torrotix.air.vc;

import com.torrotix.air.halock.HALockManager;
import com.torrotix.air.vc.metadata.RecordMetadataService;
import com.torrotix.ds.UDCachingHelper;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.persistence.hibernate.TxManagerReference;

import java.util.UUID;

import javax.cache.Cache;
import javax.cache.CacheManager;
import javax.cache.configuration.Configuration;

import org.ehcache.config.CacheConfiguration;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.units.MemoryUnit;
import org.ehcache.jsr107.Eh107Configuration;
import org.ehcache.jsr107.config.ConfigurationElementState;
import org.ehcache.jsr107.config.Jsr107CacheConfiguration;
import org.hibernate.LockOptions;
import org.hibernate.query.NativeQuery;
import org.hibernate.type.LongType;

/**
 * 
 * A versioned configuration repository that can save, load, and search the 
 * configuration. The actual data is composed of {@link PersistentRecord}s.
 * 
 * 
 */
public class Repository {
    private static final long MB = 1024*1024;
    /**
     * Heap size of the record cache in bytes, read from a system property and defaulting to 32 MB,
     * which is 33554432 bytes.
     */
    private static final long PERSISTENT_RECORD_CACHE_SIZE =
            Long.getLong("com.torrotix.air.vc.Repository.persistentRecordCacheSize",
                         32*MB);

    private final TxManagerReference txManagerRef;
    private final VCHelperRegistry helperRegistry;
    private final VCConfiguration configuration;
    private final HALockManager haLockManager;
    /**
     * Per-thread session slot: createSession fills it and unbindSession clears it, so each thread
     * works with at most one session.
     */
    private final ThreadLocal<Session> sessions;
    private final Thread metadataThread;
    private final RecordMetadataService recordMetadataService;
    private final Cache<CacheKey,Object> persistentRecordCache;
    
    /**
     * Read only by start, so changing it after start has no effect on a thread that is already
     * running.
     */
    private boolean startMetadataThread;
    /**
     * Volatile so that the unlocked read in getLatestVersionCache sees a fully built instance
     * published by another thread.
     */
    private volatile LatestVersionCache latestVersionCache = null;

    public Repository(TxManager txManager, VCHelperRegistry helperRegistry,
            VCConfiguration configuration, HALockManager haLockManager) {
        // The cast means the given TxManager must also be a TxManagerReference, or a
        // ClassCastException is thrown.
        this((TxManagerReference)txManager, helperRegistry, configuration,
            haLockManager);
    }

    public Repository(TxManagerReference txManagerRef,
            VCHelperRegistry helperRegistry, VCConfiguration configuration,
            HALockManager haLockManager) {
        this.txManagerRef = txManagerRef;
        this.helperRegistry = helperRegistry;
        this.haLockManager = haLockManager;
        sessions = new ThreadLocal<Session>();
        // A null configuration is replaced with defaults, so the field is never null after
        // construction.
        if (configuration == null) {
            configuration = new VCConfiguration();
        }
        this.configuration = configuration;
        
        // create the metadata service thread; it is started in start()
        recordMetadataService = new RecordMetadataService(this);
        startMetadataThread = true;
        // The thread is only built here and is started by start(); being a daemon, it does not
        // keep the JVM alive.
        metadataThread = new Thread(recordMetadataService, "RecordMetadataService");
        metadataThread.setDaemon(true);
        persistentRecordCache = createPersistentRecordCache();
    }
    
    public void purgeCaches() {
        // Dropping the reference forces the next getLatestVersionCache call to build a fresh
        // cache.
        latestVersionCache = null;
        persistentRecordCache.removeAll();
    }
    
    public void setStartMetadataThread(boolean startMetadataThread) {
        this.startMetadataThread = startMetadataThread;
    }
    
    public TxManager getTxManager() {
        return txManagerRef.getTxManager();
    }
    
    /**
     * The underlying "table" we lock on is actually a collection of rows, so 
     * you can only choose so many tables before you get tired of naming them,
     * but each one has a column to be used as a lock. If you need a firewall
     * key that covers many things then just use a name and add to the set of
     * known names.
     * 
     * @param name the name of the CommitLock to acquire.
     * @return the amount of time in milliseconds took to acquireLock
     */
    public long acquireLock(String name) {
        long start = System.currentTimeMillis();
        // Loads the named CommitLock row with LockOptions.UPGRADE, a pessimistic row lock that
        // makes other transactions asking for the same row wait until this database transaction
        // ends. The duration returned includes that wait.
        txManagerRef.getSession().get(CommitLock.class, name, LockOptions.UPGRADE);
        
        return System.currentTimeMillis() - start;
    }
    
    public long getCurrentCommit() {
        NativeQuery<Long> query = txManagerRef.getSession()
                .createNativeQuery("select max(id) as id from {h-schema}vc_commit");
        query.addScalar("id", LongType.INSTANCE);
        Long result = query.uniqueResult();
        // An empty commit table makes max(id) return null, which maps to commit 0.
        if (result == null) {
            result = 0L;
        }
        
        return result;
    }

    public VCHelperRegistry getHelperRegistry() {
        return helperRegistry;
    }
    
    public HALockManager getHaLockManager() {
        return haLockManager;
    }
    
    /**
     * Creates a new session attached to this repository. Throws an exception
     * if there is already a session active; a hibernate implementation could
     * throw hibernate exceptions during operation and it becomes difficult to
     * be positive of the underlying working unit. The exception comes early
     * rather than possibly causing confusion later.
     * @return a new session with the configured maximum session size.
     */
    public Session createSession() {
        if (this.getSession() != null) {
            throw new UnsupportedOperationException("Can't create a session "
                    + "while one is already open for this thread.");
        }
        // Without a configuration the limit would stay 0, though the constructor never leaves the
        // configuration null.
        int maxSessionSize = 0;
        if (configuration != null) {
            maxSessionSize = configuration.getMaxSessionSize();
        }
        Session session = new Session(this, maxSessionSize);
        sessions.set(session);
        return session;
    }

    public Session getSession() {
        return sessions.get();
    }
    
    public void unbindSession() {
        sessions.set(null);
    }

    public VCConfiguration getConfiguration() {
        return configuration;
    }
    
    public void shutdown() {
        // Destroys this instance's uniquely named cache in the shared manager; the metadata
        // service is told to stop but is not waited for here.
        persistentRecordCache.getCacheManager().destroyCache(persistentRecordCache.getName());
        recordMetadataService.shutdown();
    }
    
    public void start() throws InterruptedException {
        recordMetadataService.runPreStartMetadataGenerators();
        if (startMetadataThread) {
            metadataThread.start();
        }
    }
    
    /**
     * Shutdown the metadata service and wait for the thread to finish.
     */
    public void awaitShutdown() {
        // A zero timeout is passed to join, which waits with no time limit.
        awaitShutdown(0);
    }
    
    /**
     * Shutdown the metadata service and wait for some amount of time for the thread to finish.
     * @param millis maximum time to wait for termination, in milliseconds.
     */
    public void awaitShutdown(long millis) {
        shutdown();
        try {
            // An interrupt ends the wait early and restores the thread's interrupt flag so callers
            // can see it.
            metadataThread.join(millis);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Double-checked locking: the common case reads the volatile field without a lock, and the
     * lock is taken only when the cache is absent or belongs to another commit. The second check
     * keeps two threads from both replacing it. Asking for commit 12 and then 13 replaces the
     * cache; asking for 12 twice reuses it.
     */
    LatestVersionCache getLatestVersionCache(long commit) {
        LatestVersionCache c = this.latestVersionCache;
        if (c==null || c.commit!=commit) {
            synchronized (this) {
                c = this.latestVersionCache;
                if (c==null || c.commit!=commit) {
                    this.latestVersionCache = c = new LatestVersionCache(commit);
                }
            }
        }
        return c;
    }
    
    private Cache<CacheKey,Object> createPersistentRecordCache() {
        // A random suffix gives each repository its own cache name within the shared cache
        // manager.
        String name = "vcPersistentRecordCache-"+UUID.randomUUID();
        @SuppressWarnings("deprecation")
        CacheManager cm = new UDCachingHelper().getCacheManager();
        return cm.createCache(name, createConfiguration(CacheKey.class,Object.class));
    }
    
    private <K,V> Configuration<K,V> createConfiguration(Class<K> keyClass, Class<V> valueClass) {
        // The heap pool is sized in bytes, not in entries, so the limit applies to memory used.
        ResourcePoolsBuilder heapConfig =
            ResourcePoolsBuilder.newResourcePoolsBuilder()
                .heap(PERSISTENT_RECORD_CACHE_SIZE, MemoryUnit.B);
        // Both the management and statistics elements of the JSR-107 configuration are enabled for
        // this cache.
        CacheConfiguration<K, V> cacheConfiguration =
            CacheConfigurationBuilder.newCacheConfigurationBuilder(keyClass, valueClass, heapConfig)
                .withService(new Jsr107CacheConfiguration(ConfigurationElementState.ENABLED,
                                                          ConfigurationElementState.ENABLED))
                .build();
        return Eh107Configuration.fromEhcacheCacheConfiguration(cacheConfiguration);
    }
    
    Cache<CacheKey,Object> getPersistentRecordCache() {
        return persistentRecordCache;
    }
    
}
