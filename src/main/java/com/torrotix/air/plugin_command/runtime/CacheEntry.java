/*
 * Tracks one cached plugin, identified by id, version and hash, together with its directory on
 * disk, and guards use of that directory with a read-write lock. A caller calls lock(), which
 * downloads the plugin through the CacheManager when the directory is missing or lacks plugin.xml,
 * and then holds a read lock until it calls unlock(). Downloads run under the write lock, so they
 * wait for current readers to finish. lock() is synchronized on the entry, so only one thread at a
 * time checks and rebuilds the directory.
 */
package com.torrotix.air.plugin_command.runtime;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

public class CacheEntry {
    private static final Logger log = Logger.getLogger(CacheEntry.class);
    private final String id;
    private final Long version;
    private final String hash;
    private final CacheManager manager;
    private final FileFactory fileFactory;
    private final ShellHelper shellHelper;
    private final ReentrantReadWriteLock lock;
    private volatile File cacheDir;

    public CacheEntry(CacheManager manager, String pluginId, Long pluginVersion, String pluginHash) {
        this(manager, pluginId, pluginVersion, pluginHash, new FileFactory(), ShellHelper.getInstance(), new ReentrantReadWriteLock());
    }
    
    CacheEntry(CacheManager manager, String pluginId, Long pluginVersion, String pluginHash, 
            FileFactory fileFactory, ShellHelper shellHelper, 
            ReentrantReadWriteLock lock) {
        this.manager = manager;
        this.id = pluginId;
        this.version = pluginVersion;
        this.hash = pluginHash;
        this.fileFactory = fileFactory;
        this.shellHelper = shellHelper;
        this.lock = lock;
    }

    /**
     * Get the "master" cached plugin.
     * @return the master plugin directory
     */
    public File getCacheBase() {
        // Reads the volatile field without the entry monitor, which lock() can hold while it waits.
        return cacheDir;
    }

    /**
     * Synchronized so that it cannot interleave with a lock() call that is checking or replacing
     * the directory.
     */
    protected synchronized void setCacheBase(File dir) {
        this.cacheDir = dir;
    }

    /**
     * Checks if the lock is in use
     * @return true if the lock is in use
     */
    public boolean inUse() {
        // Adds the threads queued on the lock, the read holds of all threads and the write holds
        // of the calling thread; any positive total counts as in use.
        return (lock.getQueueLength() + lock.getReadLockCount() + lock.getWriteHoldCount()) > 0;
    }

    /**
     * Lock the cache entry to read or re-download
     * @return the read lock to be released
     * @throws FetcherException if the fetcher fails download or extract the plugin
     */
    protected synchronized ReentrantReadWriteLock lock() throws FetcherException {
        // A null or missing directory calls for initialization, while an existing directory
        // without plugin.xml calls for a rebuild; the two never both hold.
        boolean initCache = needToInitCache();
        boolean rebuildCache = needToRebuildCache(initCache);

        if (initCache || rebuildCache) {
            // The write lock waits until every reader has called unlock(), so a download never
            // replaces files under a reader.
            lock.writeLock().lock();
            try {
                initOrRebuildCache(rebuildCache);
                // Taking the read lock before the write lock is released downgrades the hold, so
                // no other writer can get in between the download and this caller's use. If
                // initOrRebuildCache throws, the finally releases the write lock and no read lock
                // is left held.
                lock.readLock().lock();
            }
            finally {
                lock.writeLock().unlock();
            }
        }
        else {
            // Fast path when the directory is present and has plugin.xml; nothing is fetched.
            lock.readLock().lock();
        }

        return lock;
    }

    private boolean needToInitCache() {
        boolean result = false;
        if (cacheDir == null) {
            result = true;
        }
        else if (!cacheDir.exists()) {
            result = true;
        }

        return result;
    }

    private boolean needToRebuildCache(boolean needToInitCache) {
        if (!needToInitCache) {
            File pluginXml = fileFactory.newFile(cacheDir, "plugin.xml");
            if (!pluginXml.exists()) {
                return true;
            }
        }
        return false;
    }
    
    private void chmodPluginDirectory() {
        shellHelper.chmodPluginDirectory(cacheDir);
    }

    /**
     * Unlock the cache entry, once it is read
     * @return the read lock to be unlocked
     */
    public ReentrantReadWriteLock unlock() {
        // Releases one read hold and must pair with an earlier lock() on the same thread, since
        // ReentrantReadWriteLock rejects a read unlock from a thread that holds none.
        lock.readLock().unlock();
        return lock;
    }

    @Override
    public String toString() {
        return "CacheEntry(" + id + ", " + version + ", " + hash + ", " + cacheDir + ")";
    }
    
    private void initOrRebuildCache(boolean rebuildCache) throws FetcherException {
        if (rebuildCache) {
            File pluginXml = fileFactory.newFile(cacheDir, "plugin.xml");
            if (!pluginXml.exists()) {
                log.warn("Found corrupt plugin cache directory " + cacheDir);
                // For example, a corrupt /plugins/foo_3_ab12 is renamed to
                // /plugins/foo_3_ab12.<random UUID>.delete, which moves it out of the way so the
                // fetch can recreate the original name.
                String deletePath = cacheDir.getName() + "." + UUID.randomUUID() + ".delete";
                File deleteDir = fileFactory.newFile(cacheDir.getParentFile(), deletePath);

                try {

                    fileFactory.move(cacheDir, deleteDir);
                }
                catch (IOException e) {
                    throw new FetcherException("Failed to remove corrupt plugin cache directory " + cacheDir, e);
                }

            }
        }
        
        // cleanup receives the wanted hash; with the base Fetcher it removes the other directories
        // for this id and version, including one just renamed above.
        manager.cleanup(id, version, hash);
        
        // A FetcherException leaves cacheDir unchanged, so after a rebuild it names a path that no
        // longer exists and the next lock() retries as an initialization.
        cacheDir = manager.fetch(id, version, hash);
        
        chmodPluginDirectory();
    }
}
