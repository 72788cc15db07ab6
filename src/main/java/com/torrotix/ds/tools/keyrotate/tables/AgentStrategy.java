/*
 * Rotates agents' impersonation passwords in ds_agent. Only rows with a non-null password are
 * paged, and each batch row has that column rotated in place through rotateStringColumn.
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

public class AgentStrategy
    extends AbstractTableRotaterStrategy {

    public AgentStrategy(boolean dryRun, JDBCHelper jdbcHelper,
            SecureValueKeyRotaterFactory rotaterFactory, SQLDialect dialect) {
        super(dryRun, jdbcHelper, rotaterFactory, dialect);
    }


    @Override
    protected String getPage1SqlBase() {
        // Agents without an impersonation password never reach a batch.
        return "select id"
             + " from ds_agent"
             + " where impersonation_password is not null"
             + " order by id";
    }

    @Override
    protected String getPageNSqlBase() {
        // Repeats the null filter of the first page query; if the two filters differed, later
        // pages would return rows the first page skipped.
        return "select id from ds_agent"
             + " where id > ? and impersonation_password is not null"
             + " order by id";
    }


    @Override
    public String getBatchSql() {
        // Locks the selected rows; the null filter is not repeated here, since the ids already
        // came from filtered pages.
        return "select id, impersonation_password from ds_agent"
             + " where id in (" + createBatchParamPlaceholders() + ") for update";
    }

    @Override
    public boolean rotateBatchRow(ConnectionWrapper conn, ResultSet rs)
    throws IOException, SQLException, GeneralSecurityException {
        // Index 2 is impersonation_password in the select of getBatchSql.
        final int passwordColumn = 2;

        return rotateStringColumn(rs, passwordColumn);
    }


    @Override
    public String getTableName() {
        return "ds_agent";
    }
}
