/*
 * Supplies the table-specific SQL, parameter binding, page and batch sizes and the per-row rewrite
 * that TableRotater drives; page queries yield row ids, and batch queries yield the rows for a
 * list of ids.
 */
package com.torrotix.ds.tools.keyrotate;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public interface TableRotaterStrategy {
    int getBatchSize();
    int getPageSize();
    String getPage1Sql();
    String getPageNSql();
    String getBatchSql();
    void setNextPageId(PreparedStatement stmt, String nextPageId) throws SQLException;
    void setBatchIds(PreparedStatement stmt, List<String> batchIds) throws SQLException;
    String getPageRowId(ResultSet rs) throws SQLException;
    String getBatchRowId(ResultSet rs) throws SQLException;
    void configurePagePreparedStatement(PreparedStatement stmt) throws SQLException;
    void configureBatchPreparedStatement(PreparedStatement stmt, List<String> batchIds) throws SQLException;
    /**
     * Returns true when it changed the row in the result set; TableRotater then saves the row with
     * updateRow unless this is a dry run.
     */
    boolean rotateBatchRow(ConnectionWrapper conn, ResultSet rs) throws IOException, SQLException, GeneralSecurityException;
    int getBatchResultSetType();
    int getBatchResultSetConcurrency();
    String getTableName();
}
