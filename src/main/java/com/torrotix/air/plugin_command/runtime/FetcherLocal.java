/*
 * Serves plugins from zip files already present in the storage directory instead of from a server.
 * getHash computes the zip's SHA-256 hex digest, and fetch unpacks the zip once into a directory
 * named after ID, version and hash, then reuses that directory on later calls.
 */
package com.torrotix.air.plugin_command.runtime;

import com.torrotix.commons.fileutils.digest.DigestUtil;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.io.FileUtils;

public class FetcherLocal
extends Fetcher {

    public FetcherLocal(File storageDir) {
        super(storageDir);
    }
    
    @Override
    protected File fetch(String pluginId, Long version, String hash)
    throws FetcherException {
        // An existing directory is returned as it is, without checking its contents or recomputing
        // the hash; the hash only selects the directory name.
        File result = new File(storageDir, pluginId + "_" + version + "_" + hash);
        if (!result.isDirectory()) {
            // For plugin foo version 3, tries "foo_3.zip" first, then "foo-3.zip"; when neither
            // exists, the error names the dash form.
            File pluginFile = new File(storageDir, pluginId + "_" + version + ".zip");
            if (!pluginFile.isFile()) {
                pluginFile = new File(storageDir, pluginId + "-" + version + ".zip");
            }
            if (!pluginFile.isFile()) {
                throw new FetcherException("Could not find Plugin: " + pluginFile.getPath());
            }
            if (!pluginFile.canRead()) {
                throw new FetcherException("Could not read Plugin: " + pluginFile.getPath());
            }

            try {
                IO.unzip(pluginFile, result);
            } catch (IOException e) {
                // Removes a partly written directory, so a later call does not mistake it for a
                // finished extraction.
                FileUtils.deleteQuietly(result);
                throw new FetcherException("Failed to extract zip");
            }

            try {
                new CharsetTranscoder(result).transcode();
            } catch (IOException e) {
                FileUtils.deleteQuietly(result);
                throw new FetcherException("Failed to transcode a file");
            }
        }
        
        return result;
    }

    /**
     * Uses the same underscore-then-dash lookup as fetch, and the error names both files tried.
     * Digest failures surface as RuntimeException, not FetcherException.
     */
    @Override
    protected String getHash(String id, Long version)
    throws FetcherException {
        File pluginFile = new File(storageDir, id + "_" + version + ".zip");
        String serverFileName = pluginFile.getName();
        if (!pluginFile.isFile() ) {
            // Fall back to the dash-separated file name.
            pluginFile = new File(storageDir, id + "-" + version + ".zip");
            
            if (!pluginFile.isFile()) {
                throw new FetcherException(
                        "Could not find Plugin in directory '" 
                                + pluginFile.getParent() 
                                + "' with name '" 
                                + serverFileName 
                                + "' or '" 
                                + pluginFile.getName() 
                                + "'."
                );
            }
        }
        if (!pluginFile.canRead()) {
            throw new FetcherException("Could not read Plugin: "
                    + pluginFile.getPath());
        }
        
        String result = null;
        
        try {
            result = DigestUtil.getHexDigest(pluginFile, "SHA-256");
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(
                    "Could not find algorithm 'SHA-256'.", 
                    e
            );
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        
        return result;
    }
}
