/*
 * Rotates the event_data CLOB of every row in cal_recurring_entry. Ids are paged in order, fed to
 * the locking batch query, and each batch row goes through rotateClobColumn.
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

public class CalendarRecurringEntryStrategy
    extends AbstractTableRotaterStrategy {

    public CalendarRecurringEntryStrategy(boolean dryRun, JDBCHelper jdbcHelper,
            SecureValueKeyRotaterFactory rotaterFactory, SQLDialect dialect) {
        super(dryRun, jdbcHelper, rotaterFactory, dialect);
    }


    @Override
    protected String getPage1SqlBase() {
        // No filter, so every recurring entry is visited.
        return "select id"
             + " from cal_recurring_entry"
             + " order by id";
    }

    @Override
    protected String getPageNSqlBase() {
        // Keyset paging, e.g. if the previous page ended at id 'r7', this page returns ids after
        // 'r7'.
        return "select id from cal_recurring_entry where id > ? order by id";
    }


    @Override
    public String getBatchSql() {
        // The for update clause locks the batch rows while their data is rewritten.
        return "select id, event_data from cal_recurring_entry"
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
        return "cal_recurring_entry";
    }
}
