/*
 * Keeps an in-memory index of cached plugin directories under a base directory supplied by a
 * Fetcher, keyed from plugin id, version and hash. The index is filled at construction and after
 * each purge by scanning the base for subdirectories named <ID>_<VERSION>_<HASH>. getEntry adds
 * entries on demand and returns each one already read-locked, leaving the download to
 * CacheEntry.lock(), which calls back into fetch and cleanup. purgePlugins renames directories the
 * server no longer lists with a .delete suffix, deletes every .delete directory and rescans. The
 * map is guarded by its own monitor.
 */
package com.torrotix.air.plugin_command.runtime;

import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.nio.FilesWrapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;

public class CacheManager {
    private static final Logger log = Logger.getLogger(CacheManager.class);
    /**
     * Matches names like foo_3_ab12: an id with no underscores, a decimal version and a
     * hexadecimal hash.
     */
    private static final Pattern PLUGIN_DIR_NAME_PATTERN = Pattern.compile("([^_]+)_([\\d]+)_(\\p{XDigit}+)");
    private final FilesWrapper filesWrapper;
    private final Map<String, CacheEntry> cacheLookup;
    private final Fetcher fetcher;
    
    public CacheManager(Fetcher fetcher) throws IOException {
        this(FilesWrapper.INSTANCE, fetcher);
    }
    
    CacheManager(FilesWrapper filesWrapper, Fetcher fetcher) throws IOException {
        Objects.requireNonNull(filesWrapper);
        this.filesWrapper = filesWrapper;
        Objects.requireNonNull(fetcher);
        this.fetcher = fetcher;
        
        this.cacheLookup = new HashMap<>();

        // Scans the disk during construction, so the constructor throws IOException if listing the
        // base directory fails while iterating.
        repopulateCache();
    }
    
    Path getBaseDir() {
        // Resolved from the fetcher on every call, and the directory is created if it is missing.
        Path baseDir = fetcher.getBaseDir().toPath().toAbsolutePath().normalize();
        if (!filesWrapper.isDirectory(baseDir, new LinkOption[0])) {
            if (log.isDebugEnabled()) {
                log.debug("Plugin base directory doesn't exist.  Creating it: " + baseDir);
            }
            try {
                // A creation failure is only logged; the path is still returned, and callers
                // handle a missing base themselves.
                filesWrapper.createDirectories(baseDir, new FileAttribute[0]);
            }
            catch (IOException e) {
                String msg = "Plugins directory does not exit and cannot be created: " + e.getMessage();
                if (log.isDebugEnabled()) {
                    log.warn(msg, e);
                }
                else {
                    log.warn(msg);
                }
            }
        }
        return baseDir;
    }

    protected void repopulateCache() throws IOException {
        synchronized(cacheLookup) {
            // Clearing first drops entries whose directories are gone, including entries getEntry
            // created for plugins not yet on disk; callers that already hold an entry keep using
            // their own reference.
            cacheLookup.clear();
            
            List<Path> pluginDirs = getPluginDirs();
            CacheEntry entry;
            for (Path pluginDir : pluginDirs) {
                String pluginDirName = getFileName(pluginDir);
                if (log.isTraceEnabled()) {
                    log.trace("Found plugin directory name: " + pluginDirName);
                }
                final Matcher matcher = PLUGIN_DIR_NAME_PATTERN.matcher(pluginDirName);
                // Names reaching here already passed the full-match filter in getPluginDirs, so
                // find() succeeds for them.
                if(!matcher.find()) {
                    throw new IllegalArgumentException("Plugin directory name '" + pluginDirName + "' is invalid.  " +
                            "Expected the form: <ID>_<VERSION>_<HASH>");
                }
                final String id = matcher.group(1);
                final Long version = Long.valueOf(matcher.group(2));
                final String hash = matcher.group(3);
                
                // The key comes from the hash in the directory name, the same way getEntry builds
                // keys from a requested hash, so later lookups find these entries.
                final String key = getKey(id, version, hash);
                entry = addNewCacheEntry(key, id, version, hash);
                // The entry starts with its directory already set, so its first lock() skips the
                // download if plugin.xml is present.
                entry.setCacheBase(pluginDir.toFile());
            }
            
            if (log.isDebugEnabled()) {
                log.debug("Initializing CacheManager with the following entries: " + cacheLookup);
            }
        }
    }
    
    protected Fetcher getFetcher() {
        return fetcher;
    }
    
    public CacheEntry getEntry(String id, Long version, String hash) throws FetcherException {
        CacheEntry result = null;
        
        if (hash == null) {
            // With no hash given, the fetcher is asked for the latest one, and a FetcherException
            // here leaves the map untouched.
            hash = fetcher.getHash(id, version);
        }
        
        final String key = getKey(id, version, hash);
        
        synchronized(cacheLookup) {
            result = this.cacheLookup.get(key);
            if (result == null) {
                if (log.isTraceEnabled()) {
                    log.trace("Didn't find key '" + key + "' in cache.  Attempting to download.");
                }
                // Only creates the entry; nothing is downloaded until lock() below.
                result = addNewCacheEntry(key, id, version, hash);
            }
            else {
                if (log.isTraceEnabled()) {
                    log.trace("Found CacheEntry for key '" + key + "'.  Skipping download.");
                }
            }
        }
        
        // Locked outside the map monitor, so a slow download for one plugin does not block lookups
        // for others; the caller must later call unlock() on the returned entry. If the download
        // fails, the entry stays in the map without a directory.
        result.lock();
        
        return result;
    }

    private CacheEntry addNewCacheEntry(String key, String id, Long version, String hash) {
        // Callers must hold the map monitor; an existing entry under the same key is replaced.
        assert Thread.holdsLock(cacheLookup);

        final CacheEntry result = new CacheEntry(this, id, version, hash);
        this.cacheLookup.put(key, result);
        return result;
    }
    
    protected String getKey(String pluginId, Long pluginVersion, String pluginHash) {
        /*
         * we want to be able to validate them but we don't need a ton of precision or
         * to worry about collisions 
         */
        final byte[] sub = new byte[16];
        // Uses the platform default charset. Up to 16 bytes are copied into a zero-filled array
        // and hex-encoded, which always gives 32 hex digits: hash ab12 becomes 61623132 followed
        // by 24 zeros, and a hash longer than 16 bytes keeps only its first 16.
        final byte[] decoded = pluginHash.getBytes();
        final int minLength = Math.min(sub.length, decoded.length);
        System.arraycopy(decoded, 0, sub, 0, minLength);
        final String subHash = String.valueOf(Hex.encodeHex(sub));
        
        // Example key: foo_3_61623132000000000000000000000000.
        return pluginId + "_" + pluginVersion + "_" + subHash;
    }
    
    protected File fetch(String pluginId, Long pluginVersion, String pluginHash) throws FetcherException {
        return fetcher.fetch(pluginId, pluginVersion, pluginHash);
    }
    
    protected void cleanup(String pluginId, Long pluginVersion, String pluginHash) {
        fetcher.cleanup(pluginId, pluginVersion, pluginHash);
    }

    protected List<Path> getPluginDirs() throws IOException {
        final Path base = getBaseDir();
        
        // The filter keeps only entries whose name fully matches the pattern and that are
        // directories.
        try (
            DirectoryStream<Path> stream = filesWrapper.newDirectoryStream(base, this::isPluginDirectory);
            ) {
            final List<Path> result;
            result = new ArrayList<>();
            
            for (final Path p : stream) {
                result.add(p);
            }
            return Collections.unmodifiableList(result);
        } catch (NoSuchFileException | NotDirectoryException e) {
            // A missing base, or one that is not a directory, is not an error here: it is logged
            // at debug level and an empty list is returned.
            logBaseNotDirectory(base, e);
        } catch (DirectoryIteratorException e) {
            // Iteration failures arrive wrapped in an unchecked exception, and the IOException
            // cause is rethrown.
            throw e.getCause();
        }
        return Collections.emptyList();
    }

    private boolean isPluginDirectory(final Path path) {
        final String name = getFileName(path);
        final boolean accept = PLUGIN_DIR_NAME_PATTERN.matcher(name).matches()
                && filesWrapper.isDirectory(path, new LinkOption[0]);
        
        if (log.isTraceEnabled()) {
            log.trace(String.format("Plugin directory test: path=[%s] name=[%s] accept=%s", path, name, accept));
        }
        
        return accept; 
    }

    /**
     * Remove local copies of plugins that have been removed from the server.
     */
    public void purgePlugins(Set<String> serverPluginDirectoryList) throws IOException {
        if (log.isDebugEnabled()) {
            for (String dir : serverPluginDirectoryList) {
                log.debug(String.format("Server plugin: dir=[%s]", dir));
            }
        }
        
        final List<Path> forDeletion = new ArrayList<>();
        
        for (Path dir : getPluginDirs()) {
            boolean remove = false;
            // Server entries must equal the full directory names, such as foo_3_ab12, or the local
            // copy is purged.
            if (!serverPluginDirectoryList.contains(getFileName(dir))) {
                forDeletion.add(dir);
                remove = true;
            }
            log.debug(String.format("Local plugin: dir=[%s] remove=%s", getFileName(dir), remove));
        }
        
        if (!forDeletion.isEmpty()) {
            // Check if basedir is not valid.  This is an optimization so that we don't 
            // have to create a new directory stream if we will only discover this
            // exception while iterating.
            Path base = getBaseDir();
            // If the base has vanished, the deletion pass and the rescan are both skipped and the
            // index stays as it was.
            if (!filesWrapper.isDirectory(base, new LinkOption[0])) {
                logBaseNotDirectory(base, null);
                return;
            }
            for (Path dir : forDeletion) {
                final String name = getFileName(dir);
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Purging plugin: name=[%s]", name));
                }
                try {
                    // Rename the directory but don't delete it yet; removeDeletedPlugins() deletes it.
                    Path renamed = dir.resolveSibling(name + "." + UUID.randomUUID() + ".delete");
                    // The new name no longer fully matches the plugin pattern, so the rescan stops
                    // indexing the directory even if its later deletion fails.
                    filesWrapper.move(dir, renamed, new CopyOption[0]);
                }
                catch (IOException e) {
                    // A failed rename is logged and skipped, and the remaining plugins are still
                    // processed.
                    warnOnNonFatalError(e, "Failed to delete plugin: name=[%s]: %s", name, e.getMessage());
                }
            }
        }
        // Runs even when nothing was renamed, so it also deletes .delete directories left by
        // earlier runs or by CacheEntry; the rescan then drops purged plugins from the index.
        removeDeletedPlugins();
        repopulateCache();
    }

    protected void removeDeletedPlugins() {
        // Delete the plugin directories that were renamed with a ".delete" extension.
        final List<Path> toDelete = new ArrayList<>();
        IOException iterationError = null;
        Path base = getBaseDir();
        // The glob matches any name ending in .delete, and plain files with that suffix are
        // ignored.
        try (
            DirectoryStream<Path> stream = filesWrapper.newDirectoryStream(base, "*.delete");
            ){
            for (Path p : stream) {
                if (filesWrapper.isDirectory(p, new LinkOption[0])) {
                    toDelete.add(p);
                }
            }
        } catch (NoSuchFileException | NotDirectoryException e) {
            logBaseNotDirectory(base, e);
            return;
        } catch (DirectoryIteratorException e) {
            // An iteration error stops the collecting, but the directories found so far are still
            // deleted below.
            iterationError = e.getCause();
        } catch (IOException e) {
            iterationError = e;
        }
        if (iterationError != null) {
            warnOnNonFatalError(iterationError, "Failed to find all deleted plugins: %s", iterationError.getMessage());
        }
        
        for (Path dir : toDelete) {
            try {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Deleting plugin directory: dir=[%s]", dir));
                }
                // Each directory is deleted on its own, so one failure does not stop the rest.
                IO.delete(dir.toFile());
            }
            catch (IOException e) {
                warnOnNonFatalError(
                        e,
                        "Failed to remove deleted plugin: path=[%s]", dir);
            }
        }
    }

    private void warnOnNonFatalError(Throwable cause, String format, Object ... args) {
        String msg = String.format(format, args);
        // The stack trace is logged only at debug level; otherwise the warning carries just the
        // message.
        if (log.isDebugEnabled() && cause != null) {
            log.warn(msg, cause);
        }
        else {
            log.warn(msg);
        }
    }

    private void logBaseNotDirectory(Path base, Throwable cause) {
        // Nothing is logged unless debug is enabled; the cause's message is appended when there is
        // one.
        if (log.isDebugEnabled()) {
            String extraMsg = "";
            String msg;
            if (cause != null && (msg = cause.getMessage()) != null) {
                extraMsg = ": " + msg;
            }
            log.debug(String.format("Plugin base is not a directory: base=[%s]%s", base, extraMsg), cause);
        }
    }
    
    private String getFileName(Path path) {
        return path.getFileName().toString();
    }
}
