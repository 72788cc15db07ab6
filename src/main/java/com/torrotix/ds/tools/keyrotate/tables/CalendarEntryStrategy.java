/*
 * Rotates the event_data CLOB of calendar entries in cal_entry, limited to entries whose fired
 * flag is 'N'. The ids from each page feed the batch query, and every batch row goes through
 * rotateClobColumn.
 */
package com.torrotix.ds.tools.keyrotate.tables;

import com.torrotix.ds.tools.keyrotate.ConnectionWrapper;
import com.torrotix.ds.tools.keyrotate.JDBCHelper;
import com.torrotix.ds.tools.keyrotate.SecureValueKeyRotaterFactory;
import com.torrotix.ds.tools.utils.db.SQLDialect;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CalendarEntryStrategy
    extends AbstractTableRotaterStrategy {

    public CalendarEntryStrategy(boolean dryRun, JDBCHelper jdbcHelper,
            SecureValueKeyRotaterFactory rotaterFactory, SQLDialect dialect) {
        super(dryRun, jdbcHelper, rotaterFactory, dialect);
    }


    @Override
    protected String getPage1SqlBase() {
        // Entries already fired are skipped; only those with fired = 'N' are paged.
        return "select id"
             + " from cal_entry"
             + " where fired = 'N'"
             + " order by id";
    }

    @Override
    protected String getPageNSqlBase() {
        // Keeps the same fired = 'N' filter as the first page, so later pages do not pull in fired
        // entries.
        return "select id"
             + " from cal_entry"
             + " where id > ? and fired = 'N'"
             + " order by id";
    }


    @Override
    public String getBatchSql() {
        // The for update clause locks the batch rows while their data is rewritten.
        return "select id, event_data from cal_entry"
             + " where id in (" + createBatchParamPlaceholders() + ") for update";
    }

    @Override
    public boolean rotateBatchRow(ConnectionWrapper conn, ResultSet rs)
    throws SQLException, GeneralSecurityException, IOException {
        // Index 2 is event_data in the select of getBatchSql.
        final int dataColumn = 2;

        return rotateClobColumn(rs, dataColumn);
    }


    @Override
    public String getTableName() {
        return "cal_entry";
    }
}
