/*
 * Reacts to a reference counter reporting that an object has no references left: when that object
 * is a Hash, the matching file in the FileStore is deleted. Other object types are ignored. A
 * failed deletion is logged rather than thrown, so the caller that fires the event continues.
 */
package com.torrotix.vfs.util;

import com.torrotix.commons.util.IO;
import com.torrotix.vfs.common.Hash;
import com.torrotix.vfs.store.FileStore;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Deletes the stored file of a hash once all references to it are removed.
 */
public class FileDeletionReferenceListener implements ReferenceListener {

    private static final Logger log = Logger.getLogger(FileDeletionReferenceListener.class);
    private final FileStore fileStore;


    /**
     * Constructor
     * 
     * @param fileStore
     */
    public FileDeletionReferenceListener(FileStore fileStore) {
        this.fileStore = fileStore;
    }

    @Override
    public void referencesRemoved(Object obj) {
        if (obj instanceof Hash) {
            Hash hash = (Hash) obj;

            // Delete from filesystem
            File file = fileStore.getFile(hash);

            try {
                // The file comes from the store's own path algorithm, so this removes the file
                // that held that hash's content.
                IO.delete(file);
            }
            catch (IOException e) {
                log.error("Error deleting file with all references removed: "
                        + file.getAbsolutePath(), e);
            }
        }
    }
}
