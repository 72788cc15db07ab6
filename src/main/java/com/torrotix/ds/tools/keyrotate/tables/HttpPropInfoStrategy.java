/*
 * Rotates the password column of every row in ps_http_prop_info. Ids are paged in order, then
 * fetched in locked batches, and each row is rotated in place by rotateStringColumn.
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

public class HttpPropInfoStrategy
    extends AbstractTableRotaterStrategy {

    public HttpPropInfoStrategy(boolean dryRun, JDBCHelper jdbcHelper,
            SecureValueKeyRotaterFactory rotaterFactory, SQLDialect dialect) {
        super(dryRun, jdbcHelper, rotaterFactory, dialect);
    }


    @Override
    protected String getPage1SqlBase() {
        // No filter, so every row is visited regardless of whether a password is set.
        return "select id from ps_http_prop_info order by id";
    }

    @Override
    protected String getPageNSqlBase() {
        // Keyset paging, e.g. if the previous page ended at id 'h2', this page returns ids after
        // 'h2'.
        return "select id from ps_http_prop_info where id > ? order by id";
    }


    @Override
    public String getBatchSql() {
        // The for update clause locks the batch rows while their passwords are rewritten.
        return "select id, password"
             + " from ps_http_prop_info"
             + " where id in (" + createBatchParamPlaceholders() + ") for update";
    }

    @Override
    public boolean rotateBatchRow(ConnectionWrapper conn, ResultSet rs)
    throws IOException, SQLException, GeneralSecurityException {
        // Index 2 is password in the select of getBatchSql.
        final int passwordColumn = 2;

        return rotateStringColumn(rs, passwordColumn);
    }


    @Override
    public String getTableName() {
        return "ps_http_prop_info";
    }
}
