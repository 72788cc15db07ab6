package com.torrotix.air.mw.monitor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * A file watcher is a thing that watches a file and the notifies somebody if it exists.
 * Notifications occur even if the file exists the first time.
 * <p>
 * Notify events are triggered by a timer task.
 */
public class FileWatcher {
    /**
     * The logger.
     */
    private static final Logger log = Logger.getLogger(FileWatcher.class);

    /**
     * The timer that dispatches the events at the right times.
     */
    private final Timer timer = new Timer(true);
    
    /**
     * The list of listeners.
     */
    private final List<FileWatcherListener> listeners =
            Collections.synchronizedList(new ArrayList<FileWatcherListener>());
    
    /**
     * The set of files being watched.
     */
    private final Set<File> files = Collections.synchronizedSet(new HashSet<File>());
    
    /**
     * Constructs with the given poll interval in MS.
     */
    public FileWatcher(long pollInterval) {
        // Timer.schedule needs a positive period, so zero or negative values are refused here.
        if (pollInterval <= 0L) {
            throw new IllegalArgumentException("pollInterval");
        }
        
        if (log.isDebugEnabled()) {
            log.debug("Polling for files every " + pollInterval + " ms");
        }
        
        // Start polling.
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer's daemon thread, which does not keep the JVM alive. The
                // first check comes one pollInterval after construction, and later checks follow
                // with a fixed delay. An exception thrown by a listener ends the Timer thread and
                // stops all further polling.
                checkFiles();
            }
        }, pollInterval, pollInterval);
    }
    
    /**
     * Adds a file to listen for.
     * 
     * @param file The file to listen for.
     */
    public void addFile(File file) {
        // The set removes duplicates, so a file is reported at most once per poll.
        if (file == null) {
            throw new NullPointerException("file");
        }
        
        if (log.isDebugEnabled()) {
            log.debug("Adding file " + file);
        }
        
        // Just add this bugger.
        this.files.add(file);
    }
    
    /**
     * Removes the file from the watched set. If it was not there this call does nothing.
     * 
     * @param file The file to remove.
     */
    public void removeFile(File file) {
        if (file == null) {
            throw new NullPointerException("file");
        }
        
        if (log.isDebugEnabled()) {
            log.debug("Removing file " + file);
        }
        
        // File equality compares path names, so the file must be given in the same form it was
        // added.
        if (!this.files.remove(file) && log.isDebugEnabled()) {
            log.debug("File not found in watched set");
        }        
    }
    
    /**
     * Adds a listener to this watcher.
     * 
     * @param listener The listener to add.
     */
    public void addFileWatcherListener(FileWatcherListener listener) {
        // The list keeps duplicates. A listener added twice is notified twice per poll and must be
        // removed twice.
        if (listener == null) {
            throw new NullPointerException("listener");
        }

        if (log.isDebugEnabled()) {
            log.debug("Adding listener " + listener);
        }
        
        // Just add this bugger.
        this.listeners.add(listener);
    }
    
    /**
     * Removes a listener from this watcher.
     * 
     * @param listener The listener to remove.
     */
    public void removeFileWatcherListener(FileWatcherListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener");
        }
        
        if (log.isDebugEnabled()) {
            log.debug("Removing listener " + listener);
        }
         
        if (!this.listeners.remove(listener) && log.isDebugEnabled()) {
            log.debug("Listener not in listener list");
        }
    }
    
    /**
     * Checks to see if the file exists
     */
    private void checkFiles() {
        if (log.isDebugEnabled()) {
            log.debug("Checking for files");
        }
        // Go check on the file and then tell the listeners.
        synchronized (this.files) {
            // Holding the set's lock blocks addFile and removeFile from other threads during a
            // poll. A listener must not add or remove files from fileExists, because changing the
            // set mid-iteration throws ConcurrentModificationException.
            for (File file : this.files) {
                // Listeners are told on every poll for as long as the file exists, not only the
                // first time.
                if (file.exists()) {
                    // OK already something there.
                    synchronized (this.listeners) {
                        // Iterating backwards by index lets a listener remove itself inside
                        // fileExists without another listener being skipped. The most recently
                        // added listener is called first.
                        for (int j = this.listeners.size() - 1; j >= 0; j--) {
                            FileWatcherListener listener = this.listeners.get(j);
                            listener.fileExists(file);
                        }
                    }
                }
            }
        }        
    }
}
