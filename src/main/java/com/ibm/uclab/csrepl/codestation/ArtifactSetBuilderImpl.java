/*
 * Builds a new version of an artifact set as an Aggregate in a temporary directory, then publishes
 * it as blobs. The first add opens the writer lazily, after the set's current table blob has been
 * copied into the aggregate, so the writer starts from what the set already holds. Items come
 * either from a FileLister or one at a time as FileMetadata, and all content is hashed with one
 * shared SHA-256 digester. commit closes the writer, uploads the data file and then the table file
 * as blobs, and points the set at the new table; abort discards the writer instead. Either call
 * clears the builder's state, after which adds throw IllegalStateException and further commit or
 * abort calls do nothing.
 */
package com.ibm.uclab.csrepl.codestation;

import com.ibm.uclab.csrepl.asm.ArtifactSetManager;
import com.ibm.uclab.csrepl.blobstore.BlobInputSourceFileMove;
import com.ibm.uclab.csrepl.bm.BlobManager;
import com.torrotix.codestation2.common.aggregate.Aggregate;
import com.torrotix.codestation2.common.aggregate.AggregateItem;
import com.torrotix.codestation2.common.aggregate.AggregateItemMeta;
import com.torrotix.codestation2.common.aggregate.AggregateWriter;
import com.torrotix.commons.fileutils.filelister.FileLister;
import com.torrotix.commons.fileutils.filelister.TypedFile;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.unix.UnixPermissions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

class ArtifactSetBuilderImpl
        implements ArtifactSetBuilder {
    /**
     * Lower-casing with Locale.US keeps the "windows" match independent of the default locale's
     * case rules.
     */
    private static final boolean IS_WINDOWS =
            System.getProperty("os.name").toLowerCase(Locale.US).contains("windows");
    /**
     * Windows deletes get up to 5 attempts, with a 50 ms pause after each failed attempt except
     * the last.
     */
    private static final int DELETE_RETRY_LIMIT = 5;
    private static final long DELETE_RETRY_SLEEP = 50L;

    /***************************************************************************
     * Fields
     *
     */
    private final ArtifactSetManager asm;
    private final BlobManager bm;
    private final UUID id;
    private final File tempDir;
    private final boolean metadataOnly;

    /**
     * Non-null while the builder is open; commit and abort set it to null to mark the builder
     * closed.
     */
    private Aggregate aggr;
    private AggregateWriter writer;
    private MessageDigest digester;
    /**
     * Blob ids uploaded during commit, kept so they can be removed if commit fails; slot 0 holds
     * the data blob and slot 1 the table blob, or slot 0 holds the table blob when there is no
     * data file.
     */
    private UUID[] newBlobIds;

    /***************************************************************************
     * Interface
     *
     */

    ArtifactSetBuilderImpl(ArtifactSetManager asm, BlobManager bm, UUID id, File tempDir, boolean metadataOnly) {
        this.asm = asm;
        this.bm = bm;
        this.id = id;
        this.tempDir = tempDir.getAbsoluteFile();
        this.metadataOnly = metadataOnly;

        // The aggregate keeps its permanent and scratch files in two subdirectories of tempDir, so
        // deleting tempDir removes both.
        File aggrPermDir = new File(tempDir, "perm");
        File aggrTempDir = new File(tempDir, "temp");

        this.aggr = new Aggregate(aggrPermDir, aggrTempDir);
    }

    @Override
    public boolean isMetadataOnly() {
        return metadataOnly;
    }

    @Override
    public void addFromLister(FileLister lister)
            throws IOException {
        if (aggr == null) {
            throw new IllegalStateException("Closed");
        }

        // Opening the writer first loads the existing table, so listed items are added to the
        // set's current contents.
        openWriter();
        initDigester();

        List<TypedFile> files = lister.list();
        for (TypedFile typedFile : files) {
            // Paths are resolved against the lister's own base directory rather than a
            // caller-supplied root.
            File file = typedFile.translate(lister.base());

            try {
                // Read before writing; File.lastModified returns 0 for a path that no longer
                // exists.
                long lastModified = file.lastModified();

                AggregateItem item;
                switch (typedFile.type()) {
                case DIRECTORY:
                    // item type 2: directory
                    item = writer.write(2, typedFile.path(), null, null);
                    break;
                case REGULAR: {
                    InputStream in = new FileInputStream(file);
                    try {
                        // item type 1: file; high bit marks metadata-only
                        int type = 1;
                        if (metadataOnly) {
                            type |= 0x80000000;
                        }
                        item = writer.write(type, typedFile.path(), in, digester);
                    }
                    finally {
                        in.close();
                    }
                }
                    break;
                case SYMLINK: {
                    InputStream in = new ByteArrayInputStream(typedFile.linkPath().getBytes(StandardCharsets.UTF_8));
                    // item type 3: symlink
                    item = writer.write(3, typedFile.path(), in, digester);
                }
                    break;
                default:
                    throw new RuntimeException("Missing case: " + typedFile.type());
                }
                // Timestamp and permissions are applied to the item the writer returned, after its
                // content has been written.
                item.setLastModified(lastModified);
                setPerms(item, typedFile.permissionView(UnixPermissions.class));
            }
            catch (FileNotFoundException e) {
                // ignore
            }
        }
    }

    @Override
    public void addItem(FileMetadata meta, InputStream content)
            throws IOException {
        if (aggr == null) {
            throw new IllegalStateException("Closed");
        }
        // A directory must have null content, and a symlink must have its target as content unless
        // the build is metadata-only.
        if (meta.getType() == FileMetadata.Type.DIRECTORY) {
            if (content != null) {
                throw new IllegalArgumentException("Directory type cannot accept content");
            }
        }
        if (meta.getType() == FileMetadata.Type.SYMLINK) {
            if (content == null && !metadataOnly) {
                // metadata-only builds may omit the link target
                throw new NullPointerException("Symlink type must have link target as content");
            }
        }
        openWriter();
        initDigester();

        // The metadataOnly flag is passed to the conversion so item metadata is built for the
        // matching build mode.
        AggregateItemMeta itemMeta = meta.toAggregateItemMeta(metadataOnly);

        // With no content in metadata-only mode, only the length is recorded, e.g. a file whose
        // metadata says 4096 bytes is written as 4096 zero-length placeholders via writeZero
        // without hashing.
        if (content == null && metadataOnly) {
            // having null content implies that you don't care about the content
            // but you would like the metadata to reflect the content

            long length = meta.getLength();
            if (meta.getType() == FileMetadata.Type.DIRECTORY) {
                // A directory always gets length 0, whatever length its metadata claims.
                length = 0;
            }
            writer.writeZero(itemMeta, length, null);
        }
        else {
            writer.write(itemMeta, content, digester);
        }
    }

    @Override
    public void commit()
            throws IOException {
        if (aggr != null) {
            // Called even when nothing was added, so an empty commit still loads the existing
            // table and has a writer to close.
            openWriter();

            Aggregate aggregate = aggr;
            AggregateWriter currentWriter = writer;

            // don't allow reentrancy/reuse
            aggr = null;
            writer = null;
            digester = null;

            boolean ok = false;
            try {
                currentWriter.close();

                // If nothing changed, no blobs are uploaded and the set keeps pointing at its old
                // table.
                if (currentWriter.isAggregateModified()) {
                    File dataFile = currentWriter.getDataFile();
                    UUID tableId = uploadBlobs(aggregate, dataFile);
                    asm.setBlobId(id, tableId);
                }
                ok = true;
            }
            finally {
                try {
                    if (!ok) {
                        // Only blobs uploaded by this commit are removed; the previous table blob
                        // stays untouched.
                        removeNewBlobs();
                    }
                }
                finally {
                    newBlobIds = null;
                    // Runs even when blob removal throws, so the temporary directory is always
                    // cleaned up.
                    deleteWithRetry(tempDir);
                }
            }
        }
    }

    @Override
    public void abort()
            throws IOException {
        if (aggr != null) {
            // The writer is null if no item was ever added, because it is opened lazily.
            AggregateWriter currentWriter = writer;

            // don't allow reentrancy/reuse
            aggr = null;
            writer = null;
            digester = null;
            newBlobIds = null;

            try {
                if (currentWriter != null) {
                    currentWriter.abort();
                }
            }
            finally {
                // Unlike commit, abort deletes the temporary directory once, without the Windows
                // retry.
                IO.delete(tempDir);
            }
        }
    }

    /***************************************************************************
     * Implementation
     *
     */

    private void openWriter()
            throws IOException {
        if (writer == null) {
            // Two slots cover the most blobs a commit uploads: one data file and one table.
            newBlobIds = new UUID[2];

            // Must run before aggr.openWriter so the writer sees the copied table.
            initAggregateFromExistingArtifactSet();
            writer = aggr.openWriter();
            writer.setMetaOnly(metadataOnly);
        }
    }

    private void initDigester()
            throws IOException {
        if (digester == null) {
            try {
                digester = MessageDigest.getInstance("SHA-256");
            }
            catch (NoSuchAlgorithmException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
    }

    private void initAggregateFromExistingArtifactSet()
            throws IOException {
        UUID tableId = asm.getBlobId(id);
        // A set with no table blob id, or whose blob cannot be opened, starts from an empty
        // aggregate.
        if (tableId == null) {
            return;
        }
        InputStream in = bm.openBlob(tableId);
        if (in == null) {
            return;
        }

        File tableFile = aggr.getTableFile().getAbsoluteFile();
        // The table file's directory may not exist yet inside the fresh temporary directory.
        tableFile.getParentFile().mkdirs();

        IO.copy(in, tableFile);
    }

    private UUID uploadBlobs(Aggregate aggr, File dataFile)
            throws IOException {
        int index = 0;

        // the data file is uploaded and renamed first

        UUID dataId = null;
        if (dataFile != null) {
            dataId = bm.addBlob(new BlobInputSourceFileMove(dataFile));
            newBlobIds[index++] = dataId;

            // Renaming the data file to its blob id before the table is uploaded makes the stored
            // table refer to the data by that id.
            aggr.renameDataFiles(Collections.singletonMap(dataFile.getName(), dataId.toString()));
        }

        // the table file is uploaded second

        UUID tableId = bm.addBlob(new BlobInputSourceFileMove(aggr.getTableFile()));
        // The table is stored at index 1 after a data blob, or at index 0 when there was no data
        // file.
        newBlobIds[index++] = tableId;

        return tableId;
    }

    private void removeNewBlobs()
            throws IOException {
        if (newBlobIds == null) {
            return;
        }

        // Empty slots are skipped, so a commit that fails after uploading only the data blob
        // removes just that blob.
        for (UUID id : newBlobIds) {
            if (id != null) {
                bm.removeBlobLocal(id);
            }
        }
    }

    /**
     * Unlike the upload client, this copies permissions whenever the lister supplies them; empty
     * owner or group names become null.
     */
    private void setPerms(AggregateItem item, UnixPermissions perms) {
        if (perms == null) {
            return;
        }

        String user = perms.getUser();
        String group = perms.getGroup();
        int mode = perms.getMode();

        if (user != null && user.length() == 0) {
            user = null;
        }
        if (group != null && group.length() == 0) {
            group = null;
        }

        item.setUnixUser(user);
        item.setUnixGroup(group);
        item.setUnixMode(mode);
    }

    /**
     * Deletes the directory, retrying a few times on Windows.
     */
    private void deleteWithRetry(File dir)
            throws IOException {
        if (IS_WINDOWS) {
            // The interrupt flag is cleared so Thread.sleep does not fail at once, and it is
            // restored in the finally block.
            boolean interrupted = Thread.interrupted();
            try {
                for (int tries = 1; ; tries++) {
                    try {
                        IO.delete(dir);
                        break;
                    }
                    catch (IOException e) {
                        // The fifth failed attempt rethrows its exception, so at most four 50 ms
                        // sleeps occur.
                        if (tries >= DELETE_RETRY_LIMIT) {
                            throw e;
                        }

                        try {
                            Thread.sleep(DELETE_RETRY_SLEEP);
                        }
                        catch (InterruptedException interruptedEx) {
                            // An interrupt during the pause is remembered and the next attempt
                            // starts at once.
                            interrupted = true;
                        }
                    }
                }
            }
            finally {
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        else {
            IO.delete(dir);
        }
    }
}
