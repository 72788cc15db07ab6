/*
 * Rotates encrypted property values in ps_prop_value within the paging and batching framework of
 * the base strategy. The two page queries select only row ids, in id order, for rows whose short
 * value holds an encrypted marker or whose long value is set. Later pages resume after the last id
 * seen through the id > ? bound. Each batch of ids is re-read with both value columns and locked
 * with for update, then rotateBatchRow rotates whichever column holds the data. Dry runs work out
 * and report changes without writing them.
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

public class PropValueStrategy extends AbstractTableRotaterStrategy {
 
    public PropValueStrategy(boolean isDryRun, JDBCHelper jdbcHelper, 
           SecureValueKeyRotaterFactory rotaterFactory, SQLDialect dialect) {
        
        super(isDryRun, jdbcHelper, rotaterFactory, dialect);
    }

    @Override
    protected String getPage1SqlBase() {
        // Every row with a non-null long_value is paged in whatever its content, because the text
        // filter applies only to the short column.
        return "select id"
             + " from ps_prop_value"
             + " where value like '%crypt_v1{%'"
                 // PBE encrypted values
               + " or value like '%pbe{%'"
               + " or long_value is not null"
             + " order by id";
    }
    
    @Override
    protected String getPageNSqlBase() {
        return "select id"
             + " from ps_prop_value"
             + " where id > ?"
             + " and (value like '%crypt_v1{%'"
                 // PBE encrypted values
                 + " or value like '%pbe{%'"
                 + " or long_value is not null"
             + ")"
             + " order by id";
    }

    @Override
    public String getBatchSql() {
        return "select id, value, long_value"
                + " from ps_prop_value"
                + " where id in (" + createBatchParamPlaceholders() + ")"
                + " for update";
    }

    @Override
    public boolean rotateBatchRow(ConnectionWrapper conn, ResultSet rs)
    throws IOException, SQLException, GeneralSecurityException {
        final int idColumn = 1;
        final int valueColumn = 2;
        final int longValueColumn = 3;

        boolean longValueChanged;
        String value;
        String rvalue;
        boolean valueChanged;
        
        JDBCHelper jdbcHelper = getJdbcHelper();
        
        String id = rs.getString(idColumn);
        value = rs.getString(valueColumn);
        
        String longValue = jdbcHelper.getClob(rs, longValueColumn);
        
        // A row keeps its value in exactly one column, so a row with both is treated as corrupt
        // and stops processing with an unchecked exception instead of guessing which column to
        // keep.
        if (value != null && longValue != null) {
            throw new RuntimeException(
                      "PropValue row contains both long and short values: id="
                      + id);
        }

        rvalue = getRotater().rotate(value);
        
        String rlongValue = getRotater().rotate(longValue);
        
        longValueChanged = Cmp.isChanged(longValue, rlongValue);
        valueChanged = false;
        
        // The long column takes priority: if it changed, the short column is never compared, which
        // fits the check above that at most one column is non-null.
        if (longValueChanged) {
            if (!isDryRun()) {
                jdbcHelper.updateClob(rs, longValueColumn, rlongValue);
            } 
        }
        else {
            valueChanged = Cmp.isChanged(value, rvalue);
            
            if (valueChanged) {
                if (!isDryRun()) {
                    // The new string is staged on the current row of the updatable result set,
                    // next to any clob update staged by the other branch.
                    rs.updateString(valueColumn, rvalue);
                } 
            }
        }

        return longValueChanged || valueChanged;
    }

    @Override
    public int getPageSize() {
        SQLDialect dialect = getDialect();
        
        // SQL Server gets a fixed page of 10000 ids, and every other dialect keeps the base class
        // size.
        if (dialect.isSQLServer()) {
            return 10000;
        } 
        
        return super.getPageSize();
    }

	@Override
	public String getTableName() {
		return "ps_prop_value";
	}
}
