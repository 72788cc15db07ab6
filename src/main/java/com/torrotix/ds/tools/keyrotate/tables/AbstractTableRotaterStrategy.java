/*
 * Supplies the shared defaults for per-table key rotation strategies: keyset paging over string
 * ids, fetching a batch of rows by an IN list, and helpers that rotate one column of the current
 * row in place. A subclass supplies the two base page queries, the batch query, the table name and
 * the per-row rotation. This class wraps those page queries with the dialect's pagination at the
 * page size and binds the last id seen into their single parameter. In a dry run, changes are
 * still detected and reported but never written to the result set.
 */
package com.torrotix.ds.tools.keyrotate.tables;

import com.torrotix.ds.tools.keyrotate.Cmp;
import com.torrotix.ds.tools.keyrotate.JDBCHelper;
import com.torrotix.ds.tools.keyrotate.SecureValueKeyRotater;
import com.torrotix.ds.tools.keyrotate.SecureValueKeyRotaterFactory;
import com.torrotix.ds.tools.keyrotate.TableRotaterStrategy;
import com.torrotix.ds.tools.utils.db.SQLDialect;
import com.torrotix.ds.tools.utils.db.databases.SQLServerDialect;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/*
 * This class provides helper methods for TableRotaterStrategy implementations
 */
abstract class AbstractTableRotaterStrategy
    implements TableRotaterStrategy {
    private final boolean dryRun;
    private final JDBCHelper jdbcHelper;
    private final SecureValueKeyRotater rotater;
    private final SQLDialect dialect;

    /**
     * getTableName() is called here, while the subclass is still being constructed, so an override
     * must not rely on subclass fields; the factory itself is not null-checked.
     */
    protected AbstractTableRotaterStrategy(boolean dryRun, JDBCHelper jdbcHelper,
            SecureValueKeyRotaterFactory rotaterFactory, SQLDialect dialect) {
        this.dryRun = dryRun;
        this.jdbcHelper = Objects.requireNonNull(jdbcHelper);
        this.dialect = Objects.requireNonNull(dialect);
        this.rotater = rotaterFactory.create(getTableName());
    }


    @Override
    public int getBatchSize() {
        // Fixes both the number of placeholders built by createBatchParamPlaceholders and the
        // number of positions setBatchIds fills, so the two always agree.
        return 50;
    }

    @Override
    public int getPageSize() {
        // A page of ids is as long as one batch, so the ids from one page can fill the 50
        // placeholders of one batch query.
        return getBatchSize();
    }

    @Override
    public void setNextPageId(PreparedStatement stmt, String id)
    throws SQLException {
        // Every page-N query has exactly one parameter, compared as id > ?, so the last id of the
        // previous page is bound at position 1.
        stmt.setString(1, id);
    }

    @Override
    public void setBatchIds(PreparedStatement stmt, List<String> ids)
    throws SQLException {
        jdbcHelper.fillStringInClauseParams(stmt, 1, getBatchSize(), ids);
    }


    @Override
    public String getPageRowId(ResultSet rs)
    throws SQLException {
        // Every batch and page query shown selects id as its first column, so one reader serves
        // both.
        return rs.getString(1);
    }

    @Override
    public String getBatchRowId(ResultSet rs)
    throws SQLException {
        return getPageRowId(rs);
    }


    @Override
    public void configureBatchPreparedStatement(PreparedStatement stmt, List<String> ids)
    throws SQLException {
        stmt.setFetchSize(getBatchSize());
    }

    @Override
    public int getBatchResultSetType() {
        // Rotation writes through the batch result set via updateString or updateClob, so the
        // cursor type and concurrency are chosen per dialect to make that result set updatable.
        return dialect.isSQLServer() ?
            ResultSet.TYPE_SCROLL_SENSITIVE : ResultSet.TYPE_FORWARD_ONLY;
    }

    @Override
    public int getBatchResultSetConcurrency() {
        // CONCUR_SS_SCROLL_LOCKS (1009) is a SQL Server driver specific concurrency value
        return dialect.isSQLServer() ?
            SQLServerDialect.CONCUR_SS_SCROLL_LOCKS : ResultSet.CONCUR_UPDATABLE;
    }


    @Override
    public void configurePagePreparedStatement(PreparedStatement stmt)
    throws SQLException {
        stmt.setFetchSize(getPageSize());
    }

    @Override
    public String getPage1Sql() {
        // The dialect limits the base query to getPageSize() rows, 50 by default.
        return dialect.paginate(getPage1SqlBase(), getPageSize());
    }

    @Override
    public String getPageNSql() {
        return dialect.paginate(getPageNSqlBase(), getPageSize());
    }


    protected abstract String getPage1SqlBase();

    protected abstract String getPageNSqlBase();


    protected boolean isDryRun() {
        return dryRun;
    }

    protected JDBCHelper getJdbcHelper() {
        return jdbcHelper;
    }

    protected SecureValueKeyRotater getRotater() {
        return rotater;
    }

    protected SQLDialect getDialect() {
        return dialect;
    }

    /**
     * For a batch size of 50 this yields 50 question marks joined by 49 commas, the IN list that
     * setBatchIds fills.
     */
    protected String createBatchParamPlaceholders() {
        String[] params = new String[getBatchSize()];
        Arrays.fill(params, "?");

        return String.join(",", params);
    }

    /**
     * Returns whether the rotater changed the value even in a dry run, so callers can report what
     * would change; the row is written only when the value changed and this is not a dry run.
     */
    protected boolean rotateStringColumn(ResultSet rs, int column)
    throws SQLException, GeneralSecurityException {
        String before = rs.getString(column);
        String after = getRotater().rotate(before);
        boolean changed = Cmp.isChanged(before, after);
        if (changed && !isDryRun()) {
            rs.updateString(column, after);
        }

        return changed;
    }

    /**
     * Same flow as rotateStringColumn, but reads and writes the value as a CLOB through
     * JDBCHelper.
     */
    protected boolean rotateClobColumn(ResultSet rs, int column)
    throws SQLException, GeneralSecurityException, IOException {
        JDBCHelper jdbcHelper = getJdbcHelper();
        String before = jdbcHelper.getClob(rs, column);
        String after = getRotater().rotate(before);
        boolean changed = Cmp.isChanged(before, after);
        if (changed && !isDryRun()) {
            jdbcHelper.updateClob(rs, column, after);
        }

        return changed;
    }

}
