/*
 * Walks one table in pages of row ids and hands each page, cut into batches, to a WorkController,
 * which runs each Batch as a unit of work. rotate() runs the first-page query, then the next-page
 * query seeded with the last id read, until a page comes back empty or the controller is aborted.
 * Each Batch selects its rows again by id on its own connection, lets the strategy rewrite each
 * row, saves changed rows unless this is a dry run, and then commits or, if aborted, rolls back.
 * On any failure both paths roll back, attach context as suppressed ExceptionDetail entries and
 * rethrow.
 */
package com.torrotix.ds.tools.keyrotate;

import static java.util.Objects.requireNonNull;

import com.torrotix.ds.tools.utils.work.WorkController;
import com.torrotix.ds.tools.utils.work.WorkUnit;

import java.io.IOException;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class TableRotater {

    /**
     * Carries context on a failure only as a suppressed exception; with no stack trace it is cheap
     * and prints just its message.
     */
    static class ExceptionDetail extends RuntimeException {
        private static final long serialVersionUID = 1L;

        ExceptionDetail(String msg) {
            super(msg);
        }

        @Override
        public synchronized Throwable fillInStackTrace() {
            return this;
        }
    }

    /**
     * Shared by every TableRotater, so batch ids are unique across tables in verbose output.
     */
    private static final AtomicLong batchIdCounter = new AtomicLong();

    private final boolean dryRun;
    private final PrintStream verboseOut;
    private final TableRotaterStrategy strategy;
    private final WorkController controller;
    private final ConnectionSource connectionSource;
    private final KeyRotateStats stats;

    public TableRotater(
        boolean dryRun,
        PrintStream verboseOut,
        TableRotaterStrategy strategy,
        WorkController controller,
        ConnectionSource connectionSource,
        KeyRotateStats stats)
    {
        this.dryRun = dryRun;
        this.verboseOut = verboseOut;
        this.strategy = requireNonNull(strategy);
        this.controller = requireNonNull(controller);
        this.connectionSource = requireNonNull(connectionSource);
        this.stats = requireNonNull(stats);
    }

    public void rotate() throws SQLException, InterruptedException {
        if (verboseOut != null) {
            verboseOut.printf("SCAN BEGIN table=%s%n", strategy.getTableName());
        }

        // Last id of the previous page, which positions the next page; it is also reported on
        // failure.
        String pageId = null;
        ConnectionWrapper conn = null;
        final String page1Sql = strategy.getPage1Sql();
        final String pageNSql = strategy.getPageNSql();
        String pageSql = page1Sql;
        final long beforeScan = System.nanoTime();

        try {
            conn = connectionSource.get();
            final PreparedStatement page1 = conn.prepare(page1Sql);
            final PreparedStatement pageN = conn.prepare(pageNSql);
            PreparedStatement stmt = page1;
            while (true) {
                final long beforePage = System.nanoTime();

                if (controller.isAborted()) {
                    break;
                }

                if (pageId != null) {
                    strategy.setNextPageId(stmt, pageId);
                }
                strategy.configurePagePreparedStatement(stmt);
               
                final List<String> ids = new ArrayList<>(strategy.getPageSize());

                boolean aborted = false;
                try (ResultSet rs = stmt.executeQuery()) {  
                    while (rs.next()) {
                        if (controller.isAborted()) {
                            conn.rollback();
                            aborted = true;
                            break;
                        }
                        // Set on every row, so after the loop pageId holds the last row's id,
                        // which seeds the next page.
                        pageId = strategy.getPageRowId(rs);
                        ids.add(pageId);
                    }
                }
                // an abort during the page read ends the scan without committing
                if (aborted) {
                    break;
                }

                // Ends the page read's transaction before the batches run; each batch uses its own
                // connection.
                conn.commit();

                final long afterPage = System.nanoTime();
                if (verboseOut != null) {
                    verboseOut.printf(
                        "PAGE table=%s size=%d t=%.9f%n",
                        strategy.getTableName(), ids.size(), (afterPage-beforePage)/1.0e9
                    );
                }

                if (ids.isEmpty()) {
                    break;  // there is no next page
                }

                submitBatches(ids);

                // Every page after the first runs the next-page statement; both statements were
                // prepared once on this connection and are reused.
                stmt = pageN;
                pageSql = pageNSql;
            }
        }
        catch (Throwable t) {
            // Rolls back, attaches the strategy, the current page query and the last page id as
            // suppressed details, and aborts the controller before rethrowing.
            rollbackOnException(conn, t);
            t.addSuppressed(new ExceptionDetail("strategy: " + strategy.getClass().getName()));
            t.addSuppressed(new ExceptionDetail("pageSql: " + pageSql));
            if (pageId != null) {
                t.addSuppressed(new ExceptionDetail("pageId: " + pageId));
            }
            addSQLExceptionDetail(t);
            controller.abort();
            throw t;
        }

        final long afterScan = System.nanoTime();
        if (verboseOut != null) {
            verboseOut.printf(
                "SCAN END table=%s t=%.9f%n",
                strategy.getTableName(), (afterScan-beforeScan) / 1.0e9
            );
        }
    }

    /**
     * Example: 250 ids with a batch size of 100 become batches of ids 0 to 99, 100 to 199 and 200
     * to 249. The parts are subList views of the page list, which is not modified afterwards.
     */
    void submitBatches(List<String> ids) throws InterruptedException {
        final int idsSize = ids.size();
        final int batchSize = strategy.getBatchSize();
        if (idsSize > batchSize) {
            for (int start = 0; start < idsSize; ) {
                final int end = Math.min(start + batchSize, idsSize);
                final List<String> part = ids.subList(start, end);
                submitBatch(part);
                start = end;
            }
        }
        else {
            submitBatch(ids);
        }
    }

    void submitBatch(List<String> ids) throws InterruptedException {
        // Callers pass a non-empty list; rotate() stops on an empty page before submitting
        // anything.
        final String first = ids.get(0);
        final String last = ids.get(ids.size()-1);
        final Batch batch = new Batch(ids);
        if (verboseOut != null) {
            verboseOut.printf(
                "BATCH[%s:%d] SUBMIT size=%d first=%s last=%s%n",
                strategy.getTableName(), batch.batchId, ids.size(), first, last
            );
        }
        controller.submit(batch);
    }

    /**
     * conn is null when the connection could not be obtained. A rollback failure is attached as
     * suppressed, so the original cause stays the thrown exception.
     */
    void rollbackOnException(ConnectionWrapper conn, Throwable cause) {
        if (conn == null) {
            return;
        }
        try {
            if (conn.isClosed()) {
                cause.addSuppressed(new ExceptionDetail("skipping rollback: connection closed"));
            }
            else {
                conn.rollback();
            }
        }
        catch (Throwable t) {
            cause.addSuppressed(t);
        }
    }

    /**
     * SQL state and vendor error code are added only for an SQLException.
     */
    void addSQLExceptionDetail(Throwable t) {
        if (t instanceof SQLException) {
            final SQLException sqe = (SQLException) t;
            t.addSuppressed(new ExceptionDetail("sqlState: " + sqe.getSQLState()));
            t.addSuppressed(new ExceptionDetail("sqlErrorCode: " + sqe.getErrorCode()));
        }
    }

    /**
     * One batch of row ids for the work controller; the list must be non-empty, and its id comes
     * from the shared counter.
     */
    class Batch extends WorkUnit {

        final long batchId;
        final List<String> ids;

        public Batch(List<String> ids) {
            batchId = batchIdCounter.incrementAndGet();
            this.ids = requireNonNull(ids);
            if (ids.isEmpty()) {
                throw new IllegalArgumentException("empty batch");
            }
        }

        @Override
        public String toString() {
            return String.format(
                "{batch=%d strategy=%s ids=%s}",
                batchId, strategy.getClass().getSimpleName(), ids
            );
        }

        @Override
        protected final void setController(WorkController controller) {
            super.setController(controller);
        }

        @Override
        protected void work() throws IOException, SQLException, GeneralSecurityException {
            // A batch still queued when the run is aborted does no work and opens no connection.
            if (isAborted()) {
                return;
            }

            long reads = 0;
            long updates;
            String rowId = null;
            ConnectionWrapper conn = null;
            String batchSql = strategy.getBatchSql();

            try {
                updates = 0;
                conn = connectionSource.get();
                // The strategy chooses the result-set type and concurrency; rs.updateRow below
                // needs an updatable result set.
                PreparedStatement stmt = conn.prepare(
                    batchSql, strategy.getBatchResultSetType(), strategy.getBatchResultSetConcurrency()
                );
                strategy.configureBatchPreparedStatement(stmt, ids);
                strategy.setBatchIds(stmt, ids);

                final KeyRotateStats.TableStats tableStats = stats.getTableStats(strategy.getTableName());

                final long beforeBatch = System.nanoTime();

                try (ResultSet rs = stmt.executeQuery()) {
                    // Abort is checked on every row, so a batch can stop midway and roll back what
                    // it changed.
                    while (rs.next() && !isAborted()) {
                        tableStats.recordRowRead();
                        ++reads;
                        rowId = strategy.getBatchRowId(rs);
                        // rotateBatchRow reports whether it changed the row; in dry-run mode the
                        // change is counted but never written.
                        if (strategy.rotateBatchRow(conn, rs)) {
                            if (!dryRun) {
                                rs.updateRow();
                            }
                            ++updates;
                        }
                        // Cleared after each row so that a failure report names only the row being
                        // processed.
                        rowId = null;
                    }
                }
                if (isAborted()) {
                    conn.rollback();
                    // Rolled-back updates are reported as zero; row reads were already recorded
                    // one by one.
                    updates = 0;
                }
                else {
                    conn.commit();
                }
                tableStats.recordRowUpdates(updates);

                final long afterBatch = System.nanoTime();
                if (verboseOut != null) {
                    verboseOut.printf(
                        "BATCH[%s:%d] DONE t=%.9f reads=%d updates=%d%n",
                        strategy.getTableName(), batchId, (afterBatch-beforeBatch)/1.0e9, reads, updates
                    );
                }
            }
            catch (Throwable t) {
                rollbackOnException(conn, t);
                t.addSuppressed(new ExceptionDetail("strategy: " + strategy.getClass().getName()));
                t.addSuppressed(new ExceptionDetail("batchSql: " + batchSql));
                if (rowId != null) {
                    t.addSuppressed(new ExceptionDetail("rowId: " + rowId));
                }
                addSQLExceptionDetail(t);
                // Unlike the page scan, a batch failure does not abort the controller here; it
                // only rethrows.
                throw t;
            }
        }
    }
}
