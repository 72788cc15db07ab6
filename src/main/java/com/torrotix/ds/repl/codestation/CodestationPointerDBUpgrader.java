/*
 * Rebuilds the ds_cspointer table from pointer files named "ptrs-" plus four hex digits, where
 * each line holds an artifact set ID, an equals sign and a blob ID. upgrade first parses every
 * file to validate it, then inserts a row with a random placeholder blob ID for each non-archived
 * ds_version. It then streams all records through a BatchUpdater that overwrites the blob IDs and
 * finally deletes the rows that still carry the placeholder. The placeholder is kept in a field
 * between these steps, so they must run in this order on the same instance.
 */
package com.torrotix.ds.repl.codestation;

import com.torrotix.commons.util.UUIDUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Upgrades the pointer table from the contents of the pointer files.
 */
public class CodestationPointerDBUpgrader {

    /**
     * Number of queued updates that triggers executeBatch: with 120 records, batches run at 50 and
     * at 100, and close runs the last 20.
     */
    static final int MAX_BATCH = 50;

    static final String GUID = UUIDUtil.UUID_PATTERN_STRING;
    static final Pattern ptrFileNamePattern = Pattern.compile("^ptrs-\\p{XDigit}{4}$");
    /**
     * Each GUID token is replaced by the UUID pattern before compiling. Group 1 is the artifact
     * set ID and group 2 the blob ID, and trailing whitespace plus an optional comment starting
     * with ';' is allowed.
     */
    static final Pattern ptrFileLinePattern = Pattern.compile("^(GUID)=(GUID)\\s*(;.*)?$"
            .replace("GUID", GUID));

    static class PtrRecord {
        final UUID versionId;
        final UUID blobId;

        PtrRecord(UUID versionId, UUID blobId) {
            // Null IDs are rejected by these getClass() calls.
            versionId.getClass();
            blobId.getClass();
            this.versionId = versionId;
            this.blobId = blobId;
        }
    }

    static class BadPtrRecordException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        BadPtrRecordException() {
            super();
        }

        BadPtrRecordException(String message, Throwable cause, boolean enableSuppression,
                boolean writableStackTrace) {
            super(message, cause, enableSuppression, writableStackTrace);
        }

        BadPtrRecordException(String message, Throwable cause) {
            super(message, cause);
        }

        BadPtrRecordException(String message) {
            super(message);
        }

        BadPtrRecordException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Pointer file filter.
     */
    static class PtrFileFilter implements FileFilter {

        /**
         * The matcher is reused through reset, so a filter instance holds mutable state and is
         * meant for one thread at a time.
         */
        private final Matcher ptrFileNameMatcher = ptrFileNamePattern.matcher("");

        @Override
        public boolean accept(File pathname) {
            // Entries named like pointer files that are not regular files, such as directories,
            // are skipped.
            return isPtrFileName(pathname.getName()) && pathname.isFile();
        }

        private boolean isPtrFileName(String name) {
            return ptrFileNameMatcher.reset(name).matches();
        }
    }

    static class PtrFileIterator implements Iterator<PtrRecord>, AutoCloseable {

        private final File file;
        private final LineNumberReader reader;
        private final Matcher ptrFileLineMatcher; 
        private PtrRecord nextRecord;

        PtrFileIterator(File file) {
            this.file = file.getAbsoluteFile();
            FileInputStream in;
            try {
                in = new FileInputStream(file);
            }
            catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // Files are read as UTF-8, and LineNumberReader supplies the line number used in parse
            // errors.
            reader = new LineNumberReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            ptrFileLineMatcher = ptrFileLinePattern.matcher("");
        }

        @Override
        public boolean hasNext() {
            // A record already read ahead by an earlier hasNext call is kept without consuming
            // another line, so repeated hasNext calls give the same answer.
            if (nextRecord != null) {
                return true;
            }
            String line;
            try {
                line = reader.readLine();
            }
            catch (IOException e) {
                throw new UncheckedIOException(String.format("read exception: file={%s}", file), e);
            }
            // Any line that does not match, including a blank one, stops iteration with
            // BadPtrRecordException naming the file and the 1-based line number.
            if (line != null) {
                if (!ptrFileLineMatcher.reset(line).matches()) {
                    throw new BadPtrRecordException(
                            String.format("unparseable ptr record: file={%s} line=%d", file,
                                    reader.getLineNumber()));
                }
                nextRecord = new PtrRecord(UUIDUtil.fromString(ptrFileLineMatcher.group(1)),
                        UUIDUtil.fromString(ptrFileLineMatcher.group(2)));
                return true;
            }
            else {
                return false;
            }
        }

        @Override
        public PtrRecord next() {
            // next also works without a prior hasNext because it reads ahead itself, and clearing
            // nextRecord makes the next hasNext read a new line.
            if (nextRecord == null && !hasNext()) {
                throw new NoSuchElementException();
            }
            PtrRecord r = nextRecord;
            nextRecord = null;
            return r;
        }

        @Override
        public void close() {
            try {
                reader.close();
            }
            catch (IOException e) {
                throw new UncheckedIOException(String.format("close exception: file={%s}", file), e);
            }
        }

    }

    /**
     * Parses the contents of a pointer file.
     * <p>
     * The stream returned should be closed via {@link AutoCloseable#close()} after elements are
     * processed.
     * 
     * @param file the pointer file
     * @return a stream of pointer record parsed from the file
     */
    static Stream<PtrRecord> parsePtrFile(File file) {
        PtrFileIterator iter = new PtrFileIterator(file);
        // Don't identify as distinct since a pointer file may have duplicates.
        Stream<PtrRecord> stream = StreamSupport.stream(
                Spliterators.spliteratorUnknownSize(iter, Spliterator.NONNULL | Spliterator.ORDERED),
                false);
        // Registers the iterator's close so that closing the stream closes the reader; flatMap in
        // parsePtrFiles closes each file's stream once its records are consumed.
        stream.onClose(iter::close);
        return stream;
    }

    /**
     * Updates pointer table in batches.
     * <p>
     * Must be closed via {@link AutoCloseable#close()} to execute the pending batch, if any.
     */
    static class BatchUpdater implements Consumer<PtrRecord>, AutoCloseable {

        private final PreparedStatement stmt;
        private int n;

        BatchUpdater(Connection conn) throws SQLException {
            stmt = conn.prepareStatement(
                    "update ds_cspointer set blob_id = ? where version_id = ?");
        }

        @Override
        public void accept(PtrRecord r) {
            try {
                stmt.setString(1, r.blobId.toString());
                stmt.setString(2, r.versionId.toString());
                // The blob ID is bound first and the version ID second, matching the order of the
                // placeholders in the update statement.
                stmt.addBatch();
                n += 1;
                if (n >= MAX_BATCH) {
                    stmt.executeBatch();
                    n = 0;
                }
            }
            catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void close() throws SQLException {
            try {
                if (n > 0) {
                    // Flushes a partial batch smaller than MAX_BATCH; the statement is closed even
                    // if this execution fails.
                    stmt.executeBatch();
                }
            }
            finally {
                stmt.close();
            }
        }
    }

    private File ptrDir;
    private Connection conn;
    private UUID fakeBlobId;

    public CodestationPointerDBUpgrader(File ptrDir, Connection conn) {
        conn.getClass();
        this.ptrDir = ptrDir.getAbsoluteFile();
        this.conn = conn;
    }

    public void upgrade() throws Exception {
        validatePtrDir();
        prePopulatePtrTable();
        updatePtrTableFromPtrFiles();
        purgeUnmodifiedPtrTableRows();
    }

    private void prePopulatePtrTable() throws SQLException {
        /*
         * Populate with a fake blob ID.  This identifies which pointer table rows
         * correspond to data still under upgrade control.
         */

        fakeBlobId = UUID.randomUUID();
        // All inserted rows share one timestamp for the created and modified dates, and only
        // versions with archived = 'N' get a row.
        long now = System.currentTimeMillis();
        try (PreparedStatement stmt = conn.prepareStatement(String.format(
                "insert into ds_cspointer "
                + "(version_id, blob_id, created_date, modified_date) "
                + "select v.id, '%s', %d, %d from ds_version v where v.archived = 'N'", fakeBlobId,
                now, now))) {
            stmt.executeUpdate();
        }
    }

    private void updatePtrTableFromPtrFiles() throws SQLException {
        try (BatchUpdater updater = new BatchUpdater(conn)) {
            // Records are applied in file-name order and then line order, so an artifact set ID
            // that appears more than once ends with the blob ID of its last line. An ID without a
            // pre-populated row matches no row and updates nothing.
            parsePtrFiles().forEach(updater);
        }
    }

    private void purgeUnmodifiedPtrTableRows() throws SQLException {
        try (PreparedStatement stmt = conn
                .prepareStatement("delete from ds_cspointer where blob_id = ?")) {
            // Rows whose blob ID was never overwritten by a pointer record still hold the
            // placeholder and are removed here.
            stmt.setString(1, fakeBlobId.toString());
            stmt.execute();
        }
    }

    /**
     * Validates the pointer directory by attempting to parse the contents.
     */
    private void validatePtrDir() {
        if (!ptrDir.isDirectory()) {
            throw new RuntimeException(String.format("not a directory: path={%s}", ptrDir));
        }
        // listFiles returns null when the directory cannot be read, which is reported apart from
        // the not-a-directory case.
        if (ptrDir.listFiles() == null) {
            throw new RuntimeException(String.format("contents inaccessible: path={%s}", ptrDir));
        }
        // Parsing every record up front makes a malformed file fail the upgrade before any row is
        // inserted; count() is the terminal operation that drives the parse.
        parsePtrFiles().count();
    }

    private Stream<PtrRecord> parsePtrFiles() {
        File[] ptrFiles = ptrDir.listFiles(new PtrFileFilter());
        if (ptrFiles == null) {
            throw new RuntimeException(String.format("contents inaccessible: path={%s}", ptrDir));
        }
        // Names are compared ignoring case, so the case of the hex digits does not change the
        // order in which files are processed.
        Arrays.sort(ptrFiles, (x, y) -> x.getName().compareToIgnoreCase(y.getName()));
        return Arrays.stream(ptrFiles).flatMap(CodestationPointerDBUpgrader::parsePtrFile);
    }

}
