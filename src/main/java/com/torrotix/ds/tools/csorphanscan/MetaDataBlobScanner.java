/*
 * Reads each metadata blob file named in a batch of UUIDs, parses it as an item table, and
 * collects the metadata ID plus every data file ID its items name into a private set. Only after
 * the whole batch is done is that set merged into the referenced-ID set shared through RepoInfo,
 * under that set's monitor. A missing file is skipped with a debug log, and a malformed ID is
 * logged and dropped. The shared set must be complete before RepoScanner uses it, because any old
 * blob absent from it is recorded as an orphan.
 */
package com.torrotix.ds.tools.csorphanscan;

import com.torrotix.codestation2.common.aggregate.Aggregate;
import com.torrotix.codestation2.common.aggregate.AggregateItem;
import com.torrotix.codestation2.common.aggregate.ItemTableRW;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.tools.utils.work.WorkUnit;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Scans a batch of metadata blob files for the UUIDs of the data blob files
 * that they reference.
 *
 */
class MetaDataBlobScanner extends WorkUnit {
    private static final Logger log = Logger.getLogger(MetaDataBlobScanner.class);

    /**
     * Path to the directory containing all the blob files.
     */
    private final Path blobDataDir;

    /**
     * List of metadata blob files (IDs) to scan.
     */
    private final List<UUID> idBatch;
    
    /**
     * Temporarily buffer the referenced blobs. Helps reduce contention for
     * the shared blob ID set.
     */
    private final Set<UUID> buffer;
    
    /**
     * Shared results holder; this scanner writes only its referenced-ID set.
     */
    private final RepoInfo repoInfo;


    /**
     * Creates a new scanner for a batch of metadata blob files.
     *
     * @param   blobDataDir             directory containing all the blob files.
     * @param   idBatch                 list of metadata blob file IDs to scan
     *                                  for data blob references.
     * @param   repoInfo                repo info object.
     * @throws  NullPointerException    if any parameter is {@code null}.
     */
    MetaDataBlobScanner(Path blobDataDir, List<UUID> idBatch,
            RepoInfo repoInfo) {
        this.blobDataDir = blobDataDir;
        // Calling getClass() on a null reference throws NullPointerException, which gives the
        // documented constructor failure; the result is discarded. The same applies to the two
        // checks below.
        blobDataDir.getClass();  // null-check
        
        this.idBatch = idBatch;
        idBatch.getClass();  // null-check
        
        this.repoInfo = repoInfo;
        repoInfo.getClass();  // null-check
        
        // Don't need to worry about synchronization for this set
        buffer = new HashSet<>();
    }
    
    
    @Override
    protected void work() throws Exception {
        // Abort is checked only between files. Returning here also skips the merge below, so
        // nothing from a partly scanned batch reaches the shared set.
        for (final UUID id : idBatch) {
            if (isAborted()) {
                return;
            }
            addBlobRefs(id);
        }
        
        // One merge per batch. An empty buffer never takes the shared lock.
        if (!buffer.isEmpty()) {
            final Set<UUID> globalIdSet = repoInfo.getReferencedBlobIds();
            // The shared set is a plain HashSet, so every writer must lock this same set object.
            synchronized (globalIdSet) {
                globalIdSet.addAll(buffer);
            }
        }
    }
    
    /**
     * Adds the metadata ID and the data blob IDs that file references to the local buffer. An
     * IOException other than a missing file propagates out of work() and skips the merge.
     */
    private void addBlobRefs(UUID metaId) throws IOException {
        final Path path = getPath(metaId);
        
        try (final InputStream in = open(path)) {
            // Recorded only after the open succeeds, so the ID of a missing metadata file is never
            // added.
            buffer.add(metaId);
            
            final ItemTableRW aggregate = new ItemTableRW();
            aggregate.read(in);
            
            for (final AggregateItem item : aggregate) {
                // Skip over special entries
                final String name = item.getDataFileName();
                // Special entries do not name data blobs, so they are not parsed as UUIDs.
                if (Aggregate.isSpecialDataFile(name)) {
                    continue;
                }
                
                // A null result means a null or malformed name, which toUUID has already handled.
                final UUID id = toUUID(path, name);
                if (id != null) {
                    buffer.add(id);
                }
            }
        }
        catch (final NoSuchFileException e) {
            // A missing metadata file is not an error; the batch continues with the next ID.
            if (log.isDebugEnabled()) {
                final Path p = path.toAbsolutePath().normalize();
                log.debug(String.format(
                        "addBlobRefs: no such file: path=[%s]", p), e);
            }
        }
    }
    
    private UUID toUUID(Path path, String s) {
        if (s == null) {
            return null;
        }
        
        try {
            // Surrounding whitespace is tolerated, and the trimmed value is what gets logged on
            // failure.
            s = s.trim();
            
            return UUIDUtil.fromString(s);
        }
        catch (final IllegalArgumentException e) {
            // Log the error and move on so that one invalid blob ID does not
            // fail the whole scan.
            
            log.error(String.format(
                    "Invalid blob ID: file=[%s] id=[%s]", path, s), e);
            // Null tells the caller to skip this entry.
            return null;
        }
    }
    
    private InputStream open(Path path) throws IOException {
        // The caller closes the stream via try-with-resources, which also closes the wrapped file
        // stream.
        return IO.buffer(Files.newInputStream(path));
    }
    
    private Path getPath(UUID id) {
        // The ID is lower-cased with a fixed locale so the result does not depend on the default
        // locale. The first two characters pick the subdirectory: an ID starting "e7" resolves to
        // blobDataDir/e7/<full id>.
        final String idStr = id.toString().toLowerCase(Locale.US);
        final String dir = idStr.substring(0, 2);
        return blobDataDir.resolve(Paths.get(dir, idStr));
    }
}
