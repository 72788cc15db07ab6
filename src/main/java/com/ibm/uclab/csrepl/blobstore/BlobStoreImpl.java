/*
 * Local blob store: each blob is one file data/<first two id characters>/<id> under the store
 * directory, with ids in lower case (the layout the orphan-scan tool reads). New content is
 * spooled to a unique temp/<id>.*.tmp file and then moved into place, so a blob file is never seen half written. A
 * movable input file is renamed into place instead of copied when it is on the same file system.
 * With openSetsLastModified, each open stamps the file's modification time, which pruneBlob then
 * compares with the caller's last-seen access time. Replication copies a missing blob from a
 * BlobSource, either at once or on the store's background thread.
 */
package com.ibm.uclab.csrepl.blobstore;

import com.ibm.uclab.csrepl.http.range.ByteContentRange;
import com.ibm.uclab.csrepl.http.range.ByteRange;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.input.BoundedInputStream;
import org.apache.log4j.Logger;

public class BlobStoreImpl implements BlobStore {
    private static final Logger log = Logger.getLogger(BlobStoreImpl.class);

    private final File dataDir;
    private final File tempDir;
    private final BlobStoreOptions options;

    /** Ids being copied by startReplication, so one blob is copied by one task at a time. */
    private final Set<UUID> replicating = new HashSet<>();
    /**
     * The executor is null until start and again after stop; it is read and written only while
     * holding the replicating set's monitor, which also guards the set itself.
     */
    private ExecutorService replicator;

    public BlobStoreImpl(File dir, BlobStoreOptions options) {
        File base = dir.getAbsoluteFile();
        this.dataDir = new File(base, "data");
        this.tempDir = new File(base, "temp");
        // A null options argument means defaults, so each blob open stamps the file's modification
        // time.
        this.options = (options == null) ? new BlobStoreOptions() : options;
        // The results of directory creation are not checked; spool creates the temp directory
        // again before each use, and each prefix directory is created before a blob is placed in
        // it.
        this.dataDir.mkdirs();
        this.tempDir.mkdirs();
    }

    @Override
    public UUID addBlob(InputStream in) throws IOException {
        UUID id = UUID.randomUUID();
        File temp = spool(id, in);
        moveIntoPlace(id, temp);
        return id;
    }

    @Override
    public UUID addBlob(BlobInputSource in) throws IOException {
        File src = in.getFile();
        // Without a movable file the content is streamed in; this overload closes the stream
        // because the stream overload does not.
        if (src == null || !in.isMovable()) {
            try (InputStream content = in.getInputStream()) {
                return addBlob(content);
            }
        }
        if (!src.isFile()) {
            throw new FileNotFoundException("Blob source file not found: " + src);
        }
        UUID id = UUID.randomUUID();
        File target = getFile(id);
        target.getParentFile().mkdirs();
        try {
            // A successful atomic rename puts the whole file in place at once and consumes the
            // source, so no temp copy is needed.
            Files.move(src.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
        }
        catch (AtomicMoveNotSupportedException e) {
            // another file system: copy through the temp directory, then give up the source
            File temp;
            // The source is deleted only after the copy is in place, so a failed copy leaves the
            // caller's file untouched.
            try (InputStream content = in.getInputStream()) {
                temp = spool(id, content);
            }
            moveIntoPlace(id, temp);
            Files.deleteIfExists(src.toPath());
        }
        return id;
    }

    @Override
    public InputStream openBlob(UUID id) throws IOException {
        // This is the ranged open with no range; only the stream is kept, and null still means
        // there is no such blob.
        OpenBlobResponse res = openBlob(id, null);
        return (res == null) ? null : res.getContent();
    }

    @Override
    public OpenBlobResponse openBlob(UUID id, ByteRange range) throws IOException {
        File file = getFile(id);
        RandomAccessFile raf;
        try {
            // Any file that cannot be opened for reading surfaces as FileNotFoundException and is
            // reported as a missing blob.
            raf = new RandomAccessFile(file, "r");
        }
        catch (FileNotFoundException e) {
            return null;
        }
        // On success the file stays open, because the returned stream reads through its channel;
        // on any exception, including an unsatisfiable range, it is closed here.
        boolean ok = false;
        try {
            long length = raf.length();
            OpenBlobResponse res;
            if (range == null) {
                res = new OpenBlobResponse(Channels.newInputStream(raf.getChannel()), null, length);
            }
            else {
                // A null from resolve means the range lies outside the blob; the exception carries
                // the length so a caller can report it.
                ByteRange resolved = range.resolve(length);
                if (resolved == null) {
                    throw new UnsatisfiableRangeException(
                            String.format("blob=%s range=%s length=%d", id, range, length), length);
                }
                // The channel shares the file pointer, so seeking first makes the stream start at
                // the range's first byte.
                raf.seek(resolved.getLeft());
                // Both ends are inclusive: a resolved range of 10..19 gives a count of 10, and the
                // bounded stream stops there even though the file goes on.
                long count = resolved.getRight() - resolved.getLeft() + 1;
                BoundedInputStream bounded = new BoundedInputStream(Channels.newInputStream(raf.getChannel()), count);
                res = new OpenBlobResponse(bounded, ByteContentRange.forKnownLengthEntity(resolved, length), length);
            }
            // The stamp comes after the open has succeeded; a failure to stamp is only logged at
            // debug level and does not fail the read.
            if (options.isOpenSetsLastModified()) {
                if (!file.setLastModified(System.currentTimeMillis()) && log.isDebugEnabled()) {
                    log.debug("Could not stamp blob access time: " + file);
                }
            }
            ok = true;
            return res;
        }
        finally {
            if (!ok) {
                raf.close();
            }
        }
    }

    @Override
    public BlobMetadata getBlobMeta(UUID id) {
        File file = getFile(id);
        if (!file.isFile()) {
            return null;
        }
        // With stamping on, the time returned is the last open rather than the write time.
        return new BlobMetadata(id, file.lastModified(), file.length());
    }

    @Override
    public Iterable<BlobMetadata> getAllBlobMeta() throws IOException {
        List<BlobMetadata> result = new ArrayList<>();
        // The walk covers the two levels data/<prefix>/<id>. Top-level entries that are not
        // directories, and names that are not canonical UUIDs, are skipped, and the whole list is
        // built before returning.
        try (DirectoryStream<Path> prefixes = Files.newDirectoryStream(dataDir.toPath())) {
            for (Path prefix : prefixes) {
                if (!Files.isDirectory(prefix)) {
                    continue;
                }
                try (DirectoryStream<Path> blobs = Files.newDirectoryStream(prefix)) {
                    for (Path blob : blobs) {
                        UUID id = parseId(blob.getFileName().toString());
                        if (id == null || !Files.isRegularFile(blob)) {
                            continue;
                        }
                        File f = blob.toFile();
                        result.add(new BlobMetadata(id, f.lastModified(), f.length()));
                    }
                }
            }
        }
        catch (NoSuchFileException e) {
            // no blobs yet
        }
        return result;
    }

    @Override
    public boolean hasBlob(UUID id) {
        return getFile(id).isFile();
    }

    @Override
    public boolean startReplication(final UUID id, final BlobSource source) {
        // This cheap check runs before the lock is taken; a blob that is already present needs no
        // copy.
        if (hasBlob(id)) {
            return false;
        }
        // Holding the monitor keeps stop from swapping the executor out between the check and
        // execute.
        synchronized (replicating) {
            if (replicator == null || replicating.contains(id)) {
                return false;
            }
            replicating.add(id);
            try {
                // The task never rethrows: failures are logged, and the id always leaves the set,
                // so a later call can try again.
                replicator.execute(() -> {
                    try {
                        replicate(id, source);
                    }
                    catch (Exception e) {
                        log.error("Blob replication failed: id=" + id + ": " + e.getMessage(), e);
                    }
                    finally {
                        synchronized (replicating) {
                            replicating.remove(id);
                        }
                    }
                });
            }
            catch (RejectedExecutionException e) {
                // A shut-down executor rejects the task; the id is dropped so it does not stay
                // marked as being copied.
                replicating.remove(id);
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean replicate(UUID id, BlobSource source) throws IOException {
        if (hasBlob(id)) {
            return false;
        }
        OpenBlobResponse res = source.openBlob(id, null);
        if (res == null) {
            return false;
        }
        File temp;
        // The source stream is closed once its content is spooled, before the move.
        try (InputStream in = res.getContent()) {
            temp = spool(id, in);
        }
        try {
            moveIntoPlace(id, temp);
        }
        catch (FileAlreadyExistsException e) {
            // copied meanwhile by someone else
            Files.deleteIfExists(temp.toPath());
            // The move found the blob already in place, so this call copied nothing and answers
            // false.
            return false;
        }
        return true;
    }

    @Override
    public void removeBlob(UUID id) throws IOException {
        // Removing a missing blob is not an error.
        Files.deleteIfExists(getFile(id).toPath());
    }

    @Override
    public boolean pruneBlob(UUID id, long expectedLastAccessed) throws IOException {
        File file = getFile(id);
        if (!file.isFile()) {
            return false;
        }
        // Example: the caller saw a time of 1000 and passes it; an open at 1500 stamped the file,
        // and since 1500 > 1000 the blob is kept.
        if (file.lastModified() > expectedLastAccessed) {
            // read since the caller looked
            return false;
        }
        return Files.deleteIfExists(file.toPath());
    }

    @Override
    public long estimateDiskUsage(UUID id) {
        File file = getFile(id);
        // The file length serves as the estimate.
        return file.isFile() ? file.length() : -1L;
    }

    @Override
    public synchronized void start() {
        // Calling start again keeps the running executor; its single daemon thread copies blobs
        // one at a time and does not keep the process alive.
        synchronized (replicating) {
            if (replicator == null) {
                replicator = Executors.newSingleThreadExecutor(r -> {
                    Thread t = new Thread(r, "BlobStore replication");
                    t.setDaemon(true);
                    return t;
                });
            }
        }
    }

    @Override
    public synchronized void stop() {
        ExecutorService ex;
        // The executor is detached under the lock, so new startReplication calls return false at
        // once.
        synchronized (replicating) {
            ex = replicator;
            replicator = null;
        }
        // Waiting happens outside the lock because each finishing task's finally block needs that
        // lock. After 30 seconds stop returns even if a copy is still running, and an interrupt is
        // passed on.
        if (ex != null) {
            ex.shutdown();
            try {
                ex.awaitTermination(30, TimeUnit.SECONDS);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * The file of a blob: data/1a/1a2b3c4d-....
     */
    File getFile(UUID id) {
        // Lower-casing with a fixed locale keeps the name independent of the default locale; the
        // first two characters name the subdirectory.
        String name = id.toString().toLowerCase(Locale.US);
        return new File(new File(dataDir, name.substring(0, 2)), name);
    }

    private File spool(UUID id, InputStream in) throws IOException {
        tempDir.mkdirs();
        // createTempFile picks a unique name under temp, so concurrent spools of the same id do
        // not collide. It also creates the empty file, which is why the copy must replace it.
        File temp = File.createTempFile(id.toString().toLowerCase(Locale.US) + ".", ".tmp", tempDir);
        boolean ok = false;
        try {
            Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            ok = true;
            return temp;
        }
        finally {
            if (!ok) {
                // A partly written temp file is removed when the copy fails.
                Files.deleteIfExists(temp.toPath());
            }
        }
    }

    private void moveIntoPlace(UUID id, File temp) throws IOException {
        File target = getFile(id);
        // The prefix directory may not exist yet when a blob's first two characters are new.
        target.getParentFile().mkdirs();
        boolean ok = false;
        try {
            try {
                // The atomic rename is tried first, and a plain move is used where it is not
                // supported; a temp file left over from a failed move is deleted.
                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
            }
            catch (AtomicMoveNotSupportedException e) {
                Files.move(temp.toPath(), target.toPath());
            }
            ok = true;
        }
        finally {
            if (!ok) {
                Files.deleteIfExists(temp.toPath());
            }
        }
    }

    private static UUID parseId(String name) {
        try {
            UUID id = UUID.fromString(name);
            // UUID.fromString also accepts short forms such as 1-2-3-4-5, so a name counts as a
            // blob only when it matches its canonical text, ignoring case.
            return id.toString().equalsIgnoreCase(name) ? id : null;
        }
        catch (IllegalArgumentException e) {
            return null;
        }
    }
}
