package com.torrotix.air.plugin_command.runtime;

import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Provides methods to fetch, cleanup, and get the base directory 
 * of plugins 
 */
public abstract class Fetcher {
    
    /*
     * The absolute path of the directory that the fetcher should use for 
     * storing/fetching plugins
     */
    protected File storageDir;             
    private static final Logger logger = Logger.getLogger(Fetcher.class);
    
    /**
     * Construct a new <code>Fetcher</code> that uses the specified directory
     * for plugin storage.
     * @param storageDir The <code>File</code> representing the directory plugins
     *                   should be stored in. Must be a directory.
     *                   If not, it will use the system's tmp directory.
     */
    public Fetcher(File storageDir) {
        // A null or non-directory argument falls back to java.io.tmpdir. Only a valid supplied
        // directory is made absolute.
        if (storageDir != null && storageDir.isDirectory()) {
            this.storageDir = storageDir.getAbsoluteFile();
        }
        else {
            String tmpDirStr = System.getProperty("java.io.tmpdir");
            File tmpDir = new File(tmpDirStr);
            logger.warn("Supplied Fetcher storage directory '" + storageDir + 
                "' does not exist. Using system temp dir '" + tmpDir.getPath() + "'.");
            this.storageDir = tmpDir;
        }
    }

    /**
     * Get the directory containing the plugin. If the plugin is not 
     * stored locally, download it from the server and place it in 
     * this Fetcher's storage directory.
     * @param pluginId The plugin ID
     * @param pluginVersion The plugin version
     * @param hash The plugin hash
     * @return the directory containing the plugin files
     * @throws FetcherException if there were errors fetching the plugin
     */
    protected abstract File fetch(String pluginId, Long pluginVersion, String hash) throws FetcherException;
    
    /**
     * Get the hash of the latest version of the plugin.
     * @param pluginId The plugin ID
     * @param pluginVersion the plugin VERSION
     * @return the latest online plugin hash
     */
    protected abstract String getHash(String pluginId, Long pluginVersion) throws FetcherException;

    /**
     * CacheManager makes this path absolute and creates the directory when it is missing.
     */
    protected File getBaseDir() {
        return storageDir;
    }
    
    /**
     * Delete any version/hash-specific plugin versions other than the one
     * specified by the parameters. This should clean up all plugin files that
     * aren't needed anymore.
     * @param pluginId The plugin ID
     * @param pluginVersion the plugin VERSION
     * @param hash the plugin HASH
     */
    protected void cleanup(String pluginId, Long pluginVersion, String hash) {
        logger.debug("Performing plugin cleanup");
        // Each argument is required. A null one is logged and raised as NullPointerException.
        if (pluginId == null) {
            logger.error("No pluginId was given to cleanup().");
            throw new NullPointerException("No pluginId was given to cleanup().");
        }
        
        if (pluginVersion == null) {
            logger.error("No version was given to cleanup().");
            throw new NullPointerException("No version was given to cleanup().");
        }
        
        if (hash == null) {
            logger.error("No hash was given to cleanup().");
            throw new NullPointerException("No hash was given to cleanup().");
        }
        
        String pluginName = pluginId + "_" + pluginVersion + "_" + hash;
        
        // get all plugins directories that match pluginId and pluginVersion and 
        // delete the ones that do not match the specified hash
        File[] files = storageDir.listFiles();
        for (File file : files) {
            if (isTemp(file)) { // ignore temporary files
                continue;
            }
            if (!file.isDirectory()) {
                continue;
            }
            String name = file.getName();
            boolean idMatch = name.startsWith(pluginId + "_" + pluginVersion + "_");
            // equalsIgnoreCase keeps the directory even when its name differs from pluginName only
            // in letter case.
            if (idMatch && !name.equalsIgnoreCase(pluginName)) {
                logger.debug("Deleting plugin directory " + file.getName());
                try {
                    final File deleteFile;
                    // Already-renamed directories are deleted as they are. Others are renamed
                    // first, so an interrupted delete leaves a ".delete" name instead of a partial
                    // plugin directory.
                    if (name.endsWith(".delete")) {
                        deleteFile = file;
                    }
                    else {
                        deleteFile = new File(file.getAbsolutePath() + "." + UUID.randomUUID() + ".delete");
                        IO.move(file, deleteFile);
                    }
                    IO.delete(deleteFile);
                }
                catch (IOException e) {
                    // A failed move or delete is logged and the loop goes on, leaving the file in
                    // place.
                    logger.error("Unable to delete file " + file.getPath());
                }
            }
        }
    }
    
    /*
     * Returns true if a file is temporary.
     */
    private boolean isTemp(File f) {
        // Any name ending in "tmp" counts, with or without a dot, e.g. "foo.tmp" or "footmp".
        return f.getName().endsWith("tmp");
    }
}
