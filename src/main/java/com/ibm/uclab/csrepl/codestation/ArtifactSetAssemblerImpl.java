/*
 * Assembler that spools each piece of content to a file in its own scratch directory as soon as it
 * is added (hashing it with SHA-256 on the way), keeps the metadata entries in arrival order, and
 * at commit asks for the target set's id and feeds every entry, with its associated content, to a
 * builder from the service. An entry without associated content is added without content; a
 * symlink then gets an empty target in a full build. The scratch directory is removed by commit
 * and abort, after which the assembler is closed.
 */
package com.ibm.uclab.csrepl.codestation;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

class ArtifactSetAssemblerImpl implements ArtifactSetAssembler {
    private static final Logger log = Logger.getLogger(ArtifactSetAssemblerImpl.class);

    /**
     * One source factory is shared by every assembler; each source hands back the object it was
     * given. The data source returns the same stream on each openStream, and addData closes that
     * stream once it is copied, so one such source can feed only one addData.
     */
    private static final ArtifactSetAssemblerSourceFactory SOURCE_FACTORY = new ArtifactSetAssemblerSourceFactory() {
        @Override
        public MetadataSource createMetadataSourceFromFileMetadata(FileMetadata meta) {
            Objects.requireNonNull(meta);
            return () -> meta;
        }

        @Override
        public DataSource createDataSourceFromInputStream(InputStream in) {
            Objects.requireNonNull(in);
            return () -> in;
        }
    };

    private final CodestationService service;
    private final ArtifactSetAssemblerOptions options;
    private final File scratchDir;

    private final List<Entry> entries = new ArrayList<>();
    /**
     * This identity map is used as a set. Because membership is by identity, associate accepts
     * only Data objects that this assembler returned.
     */
    private final Map<Data, Boolean> data = new IdentityHashMap<>();
    /**
     * This flag is set by close. Once it is set, addData, addMetadata and associate throw
     * IllegalStateException, while commit and abort return quietly.
     */
    private boolean closed;

    ArtifactSetAssemblerImpl(CodestationService service, ArtifactSetAssemblerOptions options, File scratchDir) {
        this.service = Objects.requireNonNull(service);
        this.options = Objects.requireNonNull(options);
        this.scratchDir = scratchDir.getAbsoluteFile();
        // A missing id source is rejected at creation. The id itself is asked only at commit.
        if (options.getArtifactSetIdSource() == null) {
            throw new IllegalArgumentException("No artifact set id source");
        }
    }

    @Override
    public boolean isMetadataOnly() {
        return options.isMetadataOnly();
    }

    @Override
    public synchronized DataHandle addData(DataSource source) throws IOException {
        assertOpen();
        // The scratch directory is created on the first addData. mkdirs does nothing when the
        // directory already exists, so every call can run it.
        scratchDir.mkdirs();
        // Each piece of content gets a random file name, so two uploads with the same bytes still
        // land in separate files.
        File file = new File(scratchDir, "data-" + UUID.randomUUID());
        MessageDigest dig = sha256();
        long length;
        // The digest sees exactly the bytes copied to the file, so the hash and length describe
        // the spooled content. Closing the digest stream also closes the source's stream.
        try (InputStream in = new DigestInputStream(source.openStream(), dig);
             OutputStream out = Files.newOutputStream(file.toPath())) {
            length = in.transferTo(out);
        }
        // For example, a 5-byte upload gives length 5 and a 64-character hex SHA-256 string; an
        // empty stream gives length 0.
        Data d = new Data(file, Hex.encodeHexString(dig.digest()), length);
        data.put(d, Boolean.TRUE);
        return d;
    }

    @Override
    public synchronized MetadataHandle addMetadata(MetadataSource source) throws IOException {
        assertOpen();
        Entry e = new Entry(source.getMetadata().copy());
        entries.add(e);
        return e;
    }

    @Override
    public synchronized void associate(MetadataHandle meta, DataHandle dataHandle) throws IOException {
        assertOpen();
        // Entry does not override equals, so contains on the list matches by identity.
        if (!(meta instanceof Entry) || !entries.contains(meta)) {
            throw new IllegalArgumentException("Metadata handle not from this assembler");
        }
        if (!(dataHandle instanceof Data) || !data.containsKey(dataHandle)) {
            throw new IllegalArgumentException("Data handle not from this assembler");
        }
        Entry e = (Entry) meta;
        if (e.meta.getType() == FileMetadata.Type.DIRECTORY) {
            throw new IllegalArgumentException("Directory cannot take content: " + e.meta.getPath());
        }
        // A later associate on the same entry replaces its data. One data handle may serve several
        // entries, and at commit each of them reads the same spool file.
        e.data = (Data) dataHandle;
    }

    @Override
    public synchronized void commit() throws IOException {
        if (closed) {
            return;
        }
        try {
            // If the source answers null, commit fails. The outer finally still closes the
            // assembler and deletes all spooled content.
            UUID id = options.getArtifactSetIdSource().getArtifactSetId();
            if (id == null) {
                throw new IOException("No artifact set id");
            }
            ArtifactSetBuilder builder = options.isMetadataOnly()
                    ? service.createMetadataOnlyBuilder(id)
                    : service.createBuilder(id);
            try {
                for (Entry e : entries) {
                    addEntry(builder, e);
                }
                builder.commit();
            }
            finally {
                // This runs after a successful commit too, which the builder interface allows as a
                // no-op. When an entry or the builder's commit fails, it drops the partial items.
                builder.abort();
            }
            if (log.isDebugEnabled()) {
                log.debug(String.format("Assembled artifact set: asid=%s entries=%d", id, entries.size()));
            }
        }
        finally {
            // The assembler is closed whether commit succeeds or fails. A failed commit cannot be
            // retried here; the content must be added again to a new assembler.
            close();
        }
    }

    @Override
    public synchronized void abort() throws IOException {
        if (!closed) {
            close();
        }
    }

    @Override
    public ArtifactSetAssemblerSourceFactory getSourceFactory() {
        return SOURCE_FACTORY;
    }

    private void addEntry(ArtifactSetBuilder builder, Entry e) throws IOException {
        FileMetadata meta = e.meta;
        if (e.data != null) {
            // The length and hash measured while spooling replace whatever values the uploaded
            // metadata carried.
            meta = meta.withLength(e.data.length);
            meta.setHash(e.data.hash);
            // Each entry opens its own stream on the spool file and closes it after addItem. Data
            // shared by several entries is therefore read afresh each time.
            try (InputStream in = new FileInputStream(e.data.file)) {
                builder.addItem(meta, in);
            }
            return;
        }
        if (meta.getType() == FileMetadata.Type.SYMLINK && !builder.isMetadataOnly()) {
            builder.addItem(meta, new ByteArrayInputStream(new byte[0]));
            return;
        }
        // Content is null here for directories, for symlinks in metadata-only builds, and for
        // other entries that have no associated data.
        builder.addItem(meta, null);
    }

    private void close() throws IOException {
        // The flag is set first, so the assembler counts as closed even when deleting the scratch
        // directory throws.
        closed = true;
        entries.clear();
        data.clear();
        FileUtils.deleteDirectory(scratchDir);
    }

    private void assertOpen() {
        if (closed) {
            throw new IllegalStateException("Closed");
        }
    }

    private static MessageDigest sha256() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException e) {
            // The missing-algorithm case is turned into an IOException, so callers of addData
            // handle only that one checked exception type.
            throw new IOException(e.getMessage(), e);
        }
    }

    private static final class Entry implements MetadataHandle {
        final FileMetadata meta;
        /**
         * This stays null until associate links content to the entry; commit reads it.
         */
        Data data;

        Entry(FileMetadata meta) {
            this.meta = meta;
        }

        @Override
        public FileMetadata getMetadata() {
            return meta;
        }
    }

    private static final class Data implements DataHandle {
        final File file;
        final String hash;
        final long length;

        Data(File file, String hash, long length) {
            this.file = file;
            this.hash = hash;
            this.length = length;
        }

        @Override
        public String getHash() {
            return hash;
        }

        @Override
        public long getLength() {
            return length;
        }
    }
}
