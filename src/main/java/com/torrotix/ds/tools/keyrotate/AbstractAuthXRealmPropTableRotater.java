/*
 * Rotates the secret value column of one realm property table. It scans the rows with a
 * forward-only, updatable query, passes each value through a SecureValueKeyRotater made for this
 * table, and writes back only the values that changed. Subclasses supply the table name and query
 * SQL, and may move column positions or override updateRow. The whole scan is one transaction: it
 * commits after the loop and rolls back on any failure. Counts go to the shared KeyRotateStats,
 * and progress lines go to verboseOut when it is not null.
 */
package com.torrotix.ds.tools.keyrotate;

import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class AbstractAuthXRealmPropTableRotater {
    private final boolean dryRun;

    private final PrintStream verboseOut; // may be null

    private final SecureValueKeyRotater rotater;

    private final KeyRotateStats stats;

    protected AbstractAuthXRealmPropTableRotater(boolean dryRun,
            PrintStream verboseOut,
            SecureValueKeyRotaterFactory rotaterFactory,
            KeyRotateStats stats) {
        this.dryRun = dryRun;
        this.verboseOut = verboseOut;
        this.stats = stats;
        // Fails fast with NullPointerException if stats is null.
        this.stats.getClass();
        // getTableName is called while this constructor runs, so subclass implementations must
        // return a value without relying on their own fields already being set.
        this.rotater = rotaterFactory.create(getTableName());
    }

    public void rotate(ConnectionWrapper conn) throws SQLException, GeneralSecurityException {
        String table = getTableName();

        if (verboseOut != null) {
            verboseOut.printf("SCAN BEGIN table=%s%n", table);
        }

        KeyRotateStats.TableStats tableStats = stats.getTableStats(table);

        long sStartNs = System.nanoTime();

        long nRead = 0;
        long nUpdates = 0;

        try {
            // The statement is cached by the connection wrapper, so it is not closed here.
            PreparedStatement stmt = prepareQuery(conn);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    tableStats.recordRowRead();
                    nRead++;

                    String value = rs.getString(getValueColumn());
                    String newValue = rotater.rotate(value);

                    // Example: a scan of 10 rows where 3 values come back different reports
                    // reads=10 updates=3, whether or not this is a dry run.
                    if (Cmp.isChanged(value, newValue)) {
                        nUpdates++;

                        // In a dry run a changed row is counted but never written; the commit
                        // below still runs and ends the transaction with nothing modified.
                        if (!dryRun) {
                            updateRow(conn, rs, newValue);
                        }
                    }
                }
            }

            conn.commit();
            // The update count is recorded only after the commit succeeds, so a failed scan adds
            // its reads to the table stats but no updates.
            tableStats.recordRowUpdates(nUpdates);
        } catch (Throwable t) {
            try {
                conn.rollback();
            } catch (Throwable t2) {
                // A rollback failure is attached as suppressed, so the original failure is still
                // the one thrown.
                t.addSuppressed(t2);
            }
            throw t;
        }

        long sEndNs = System.nanoTime();

        if (verboseOut != null) {
            verboseOut.printf("SCAN END table=%s t=%.9f reads=%d updates=%d%n",
                    table,
                    (sEndNs - sStartNs) / 1e9,
                    nRead,
                    nUpdates);
        }
    }

    protected abstract String getQuerySql();

    protected abstract String getTableName();

    /**
     * These default 1-based positions assume the query selects realm id, name and value in that
     * order; rotate reads only the value column.
     */
    protected int getRealmIdColumn() { return 1; }
    protected int getNameColumn() { return 2; }
    protected int getValueColumn() { return 3; }

    protected PreparedStatement prepareQuery(ConnectionWrapper conn) throws SQLException {
        // CONCUR_UPDATABLE is what lets updateRow write through the result set. The wrapper caches
        // statements by SQL text, so every call returns the same statement until it is closed.
        PreparedStatement stmt = conn.prepare(
                getQuerySql(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);

        return stmt;
    }

    /**
     * Updates a row using {@link ResultSet#updateRow()}.
     *
     * @param conn the connection wrapper.
     * @param rs a result set for the query.
     * @param newValue the new value.
     * @return {@code true} to indicate successful update.
     * @throws SQLException if SQL error occurs.
     */
    protected boolean updateRow(ConnectionWrapper conn, ResultSet rs,
            String newValue) throws SQLException {
        // This modifies the row the result set is currently positioned on, so it is only valid
        // inside rotate's loop before the next call to rs.next().
        rs.updateString(getValueColumn(), newValue);
        rs.updateRow();
        return true;
    }
}
