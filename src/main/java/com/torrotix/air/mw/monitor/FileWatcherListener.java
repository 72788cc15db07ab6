package com.torrotix.air.mw.monitor;

import java.io.File;

/**
 * Something that wants to know if a file that does not exist exists.
 * 
 * @see FileWatcher
 */
public interface FileWatcherListener {
    
    /**
     * Called by the file watcher when the file exists.
     */
    public void fileExists(File file);
}
