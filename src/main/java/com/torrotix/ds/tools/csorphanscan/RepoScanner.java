/*
 * Finds data blob files that no metadata references. addBlobIds lists the two-hex-digit
 * subdirectories of the blob directory and submits one ScanPrefixDirectory task per directory to
 * the WorkController. Each task lists the UUID-named files there, updates the shared counters, and
 * records each file that is older than the epoch and absent from the referenced set as an orphan.
 * Orphans gather in a per-task map that is merged into the shared map under its lock every
 * BUFFER_SIZE entries and once at the end.
 */
package com.torrotix.ds.tools.csorphanscan;

import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.tools.utils.work.WorkController;
import com.torrotix.ds.tools.utils.work.WorkUnit;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.LongAdder;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Scans the repository for orphaned data blobs and adds them to the orphan
 * map of the repo info. The caller of this class must identify all the known
 * (referenced) blobs and add them to the repo info before calling methods that
 * scan for blobs.
 *
 */
class RepoScanner {
    private static final Logger log = Logger.getLogger(RepoScanner.class);
    
    /**
     * matches() must cover the whole name, so "e7" or "E7" is accepted but "e" or "e7x" is not.
     */
    private static final Pattern DIR = Pattern.compile("\\p{XDigit}{2}");
    /**
     * Because this field is named UUID, UUID.matcher in this class refers to the pattern, while
     * UUID in type positions still means java.util.UUID.
     */
    private static final Pattern UUID = UUIDUtil.UUID_PATTERN;
    
    /**
     * Maximum number of entries to buffer before flushing to the orphan map.
     */
    private static final int BUFFER_SIZE = 64;

    /**
     * Path to the directory to scan, the one containing all the repo files.
     */
    private final Path blobDataDir;
    
    /**
     * Work queue to process the blob data files in parallel.
     */
    private final WorkController workController;
    
    /**
     * The epoch to use when determining whether to skip a recently-created
     * blob file, in milliseconds. See {@link BasicFileAttributes#lastModifiedTime}.
     */
    private final long newBlobEpoch;
    
    private final RepoInfo repoInfo;
    

    /**
     * Creates a new repository scanner that finds orphaned data blobs and adds
     * them to the repo info.
     *
     * @param   blobDataDir             directory containing all the repo files.
     * @param   workController          work controller.
     * @param   newBlobEpoch            see {@link #newBlobEpoch}
     * @param   repoInfo                repo info object
     * @throws  NullPointerException    if any parameter is {@code null}.
     */
    RepoScanner(Path blobDataDir, WorkController workController, 
            long newBlobEpoch, RepoInfo repoInfo) {
        // Besides normalizing, calling toAbsolutePath on a null argument throws
        // NullPointerException, so this line also serves as the null check.
        this.blobDataDir = blobDataDir.toAbsolutePath().normalize();
        
        this.workController = workController;
        workController.getClass();  // null-check
        
        this.repoInfo = repoInfo;
        // Same getClass() null check as above.
        repoInfo.getClass();
        
        // Not validated. A file counts as old only when its modification time is strictly below
        // this value, so a very small epoch makes every file new and records no orphans.
        this.newBlobEpoch = newBlobEpoch;
    }
    
    
    /**
     * Finds orphaned blobs by submitting one scan task per prefix directory
     * to the {@link #workController}. The tasks add the orphans to the
     * repoInfo object that was passed in during construction.
     *
     * @throws  IOException         if an exception occurs while reading from
     *                              the repository.
     * @throws  InterruptedException if the current thread is interrupted while
     *                               waiting.
     */
    public void addBlobIds() throws IOException, InterruptedException {  
        // The filter runs as entries are listed, so only directories with two-hex-digit names
        // produce tasks.
        try (final DirectoryStream<Path> stream = 
                Files.newDirectoryStream(blobDataDir, new PrefixDirFilter())) {
            
            for (final Path dir : stream) {
                final ScanPrefixDirectory task = 
                    new ScanPrefixDirectory(dir, newBlobEpoch, repoInfo);
                workController.submit(task);
            }
        }
        catch (final NoSuchFileException e) {
            // With no blob directory, nothing is submitted and the method returns normally rather
            // than failing.
            if (log.isDebugEnabled()) {
                log.debug(String.format(
                        "addBlobIds: no such file: path=[%s]", blobDataDir), e);
            }
        }
    }
    
    
    /**
     * Returns null for a path that no longer exists; any other IOException propagates. Callers
     * treat null as "skip this entry".
     */
    private static BasicFileAttributes readAttributes(Path path)
            throws IOException {
        try {
            return Files.readAttributes(path, BasicFileAttributes.class);
        }
        catch (final NoSuchFileException e) {
            if (log.isDebugEnabled()) {
                final Path p = path.toAbsolutePath().normalize();
                log.debug(String.format(
                        "readAttributes: no such file: path=[%s]", p), e);
            }
            return null;
        }
    }
    
    
    static class PrefixDirFilter implements DirectoryStream.Filter<Path> {
        @Override
        public boolean accept(Path entry) throws IOException {
            final Path fileName = entry.getFileName();
            
            BasicFileAttributes attrs;
            
            // Short-circuiting means attributes are read only for names that match, and
            // isDirectory runs only after the null check on the assigned attrs.
            return (fileName != null
                    && DIR.matcher(fileName.toString()).matches()
                    && (attrs = readAttributes(entry)) != null
                    && attrs.isDirectory());
        }
    }
    
    
    static class BlobFileFilter implements DirectoryStream.Filter<Path> {
        @Override
        public boolean accept(Path entry) throws IOException {
            final Path fileName = entry.getFileName();
            // Only the name is checked here; the file type is checked in work(). getFileName is
            // null for a root path, which is therefore rejected.
            return (fileName != null
                && UUID.matcher(fileName.toString()).matches());
        }
    }
    
    
    /**
     * Scans a single directory containing a subset of the repo blob files.
     */
    static class ScanPrefixDirectory extends WorkUnit {
        /**
         * The directory to scan. Should contain a subset of the repo blob
         * files. For example, if this directory is named "e7", then it
         * should contain only files starting with "e7".
         */
        private final Path dir;

        private final RepoInfo repoInfo;
        
        /**
         * The epoch to use when determining whether to skip a recently-created
         * blob file, in milliseconds. See {@link BasicFileAttributes#lastModifiedTime}.
         */
        private final long newBlobEpoch;
        
        /**
         * Temporarily buffer the orphans in this work unit to reduce the
         * contention for the shared orphan map.
         */
        private final Map<UUID, OrphanInfo> buffer;

        
        /**
         * Creates a scanner for this prefix directory that finds orphaned data
         * blobs and adds them to the repo info.
         *
         * @param   dir                 directory to scan. Can't be {@code null}.
         * @param   newBlobEpoch        see {@link #newBlobEpoch}
         * @param   repoInfo            info object for the scan. Can't be {@code null}.
         * @throws  NullPointerException if any parameter is {@code null}.
         */
        ScanPrefixDirectory(Path dir, long newBlobEpoch, RepoInfo repoInfo) {
            this.dir = dir;
            dir.getClass();  // null-check
            
            this.repoInfo = repoInfo;
            repoInfo.getClass();  // null-check
            
            this.newBlobEpoch = newBlobEpoch;
            
            // Private to this task's run, so access to it is not synchronized.
            buffer = new HashMap<>();
        }
        
        
        @Override
        protected void work() throws IOException {
            // The directory stream is closed on every exit, including an exception.
            try (
                final DirectoryStream<Path> stream = 
                        Files.newDirectoryStream(dir, new BlobFileFilter());
            ) {
                // contains() is called on this set without locking, which relies on all metadata
                // scanning having finished, as the class contract requires.
                final Set<UUID> referencedBlobIds = repoInfo.getReferencedBlobIds();
                // Facilitating cumulative output
                final LongAdder blobCount = repoInfo.getBlobCount();
                final LongAdder blobByteCount = repoInfo.getBlobByteCount();
                final LongAdder newBlobCount = repoInfo.getNewBlobCount();
                final LongAdder newBlobByteCount = repoInfo.getNewBlobByteCount();
                
                for (final Path file : stream) {
                    final String name = file.getFileName().toString();
                    // The name already passed BlobFileFilter's full UUID pattern match before it
                    // is parsed.
                    final UUID id = UUIDUtil.fromString(name);
                    
                    final BasicFileAttributes attrs = RepoScanner.readAttributes(file);
                    // A vanished entry, or a non-regular entry such as a directory with a UUID
                    // name, is skipped without being counted.
                    if ((attrs == null) || !attrs.isRegularFile()) {
                        continue;
                    }
                    
                    final long size = attrs.size();
                    // Counted regardless of age or reference status.
                    blobCount.increment();
                    blobByteCount.add(size);
                    
                    // With an epoch of 1000, a file modified at 999 ms can become an orphan. One
                    // modified at exactly 1000 is counted as new and is never reported.
                    if (isOldEnough(attrs)) {
                        if (!referencedBlobIds.contains(id)) {
                            buffer(id, new OrphanInfo(file, size));
                        }
                    }
                    else {
                        newBlobCount.increment();
                        newBlobByteCount.add(size);
                    }
                }
                
                // Add any remaining unflushed orphans to the global orphan map
                flush();
            }
            catch (final NoSuchFileException e) {
                // A missing prefix directory ends the task quietly instead of failing it.
                if (log.isDebugEnabled()) {
                    final Path p = dir.toAbsolutePath().normalize();
                    log.debug(String.format(
                            "scanDirectory: no such file: path=[%s]", p), e);
                }
            }
        }
        
        private boolean isOldEnough(BasicFileAttributes attrs) {
            return attrs.lastModifiedTime().toMillis() < newBlobEpoch;
        }
        
        private void buffer(UUID id, OrphanInfo info) {
            buffer.put(id, info);
            
            // The check is for size at or above the limit, so the buffer never grows past
            // BUFFER_SIZE entries.
            if (buffer.size() >= BUFFER_SIZE) {
                flush();
            }
        }
        
        private void flush() {
            // Avoids taking the shared lock when there is nothing to add.
            if (buffer.isEmpty()) {
                return;
            }
            
            final Map<UUID, OrphanInfo> globalOrphansMap = repoInfo.getOrphanedBlobs();
            // All tasks lock the same map object, because HashMap is not thread-safe.
            synchronized (globalOrphansMap) {
                // For an ID already in the map, putAll replaces its OrphanInfo with the buffered
                // one.
                globalOrphansMap.putAll(buffer);
            }
            // Cleared after merging so that the final flush does not add the same entries again;
            // no lock is needed for the task-private buffer.
            buffer.clear();
        }
    }
}
