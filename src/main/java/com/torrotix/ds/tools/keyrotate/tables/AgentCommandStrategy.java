/*
 * Rotates the encrypted command data stored in rt_command. Every row id is paged. Each batch row's
 * command_data is read and written through JDBCHelper's command-data helpers rather than the CLOB
 * helpers.
 */
package com.torrotix.ds.tools.keyrotate.tables;

import com.torrotix.ds.tools.keyrotate.Cmp;
import com.torrotix.ds.tools.keyrotate.ConnectionWrapper;
import com.torrotix.ds.tools.keyrotate.JDBCHelper;
import com.torrotix.ds.tools.keyrotate.SecureValueKeyRotaterFactory;
import com.torrotix.ds.tools.utils.db.SQLDialect;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.sql.ResultSet;
import java.sql.SQLException;

public class AgentCommandStrategy
    extends AbstractTableRotaterStrategy {

    public AgentCommandStrategy(boolean dryRun, JDBCHelper jdbcHelper,
            SecureValueKeyRotaterFactory rotaterFactory, SQLDialect dialect) {
        super(dryRun, jdbcHelper, rotaterFactory, dialect);
    }


    @Override
    protected String getPage1SqlBase() {
        // No filter: whether a row needs rotating is decided only after reading its data, so every
        // command is visited.
        return "select id"
             + " from rt_command"
             + " order by id";
    }

    @Override
    protected String getPageNSqlBase() {
        // Keyset paging, e.g. if the previous page ended at id 'k9', this page starts after 'k9'.
        return "select id from rt_command where id > ? order by id";
    }


    @Override
    public String getBatchSql() {
        // The for update clause locks the batch rows while they are rotated and written back.
        return "select id, command_data from rt_command"
             + " where id in (" + createBatchParamPlaceholders() + ") for update";
    }

    @Override
    public boolean rotateBatchRow(ConnectionWrapper conn, ResultSet rs)
    throws IOException, SQLException, GeneralSecurityException {
        // Index 2 is command_data in the select of getBatchSql.
        final int dataColumn = 2;

        String data = getJdbcHelper().getCommandData(rs, dataColumn);
        String newData = getRotater().rotate(data);
        boolean changed = Cmp.isChanged(data, newData);
        // In a dry run the change is still returned as true, only the write is skipped.
        if (changed && !isDryRun()) {
            // run the update
            getJdbcHelper().updateCommandData(rs, dataColumn, newData);
        }

        return changed;
    }


    @Override
    public String getTableName() {
        return "rt_command";
    }
}
