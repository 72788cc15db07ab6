/*
 * Rotates property definition defaults in ps_prop_def, where a value lives either in the short
 * default_value column or in the long_default_value CLOB. Pages select only rows whose short value
 * contains a crypt_v1{ or pbe{ marker, or that have a long value. Each batch row rotates whichever
 * column is set and writes back only that one.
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

public class PropDefStrategy
    extends AbstractTableRotaterStrategy {

    public PropDefStrategy(boolean dryRun, JDBCHelper jdbcHelper,
            SecureValueKeyRotaterFactory rotaterFactory, SQLDialect dialect) {
        super(dryRun, jdbcHelper, rotaterFactory, dialect);
    }


    @Override
    protected String getPage1SqlBase() {
        // Rows with neither marker in the short value and no long value are never fetched.
        return "select id"
             + " from ps_prop_def"
             + " where default_value like '%crypt_v1{%'"
             + "       or default_value like '%pbe{%'"
             + "       or long_default_value is not null"
             + " order by id";
    }

    @Override
    protected String getPageNSqlBase() {
        // The OR group is parenthesized so id > ? applies to all three alternatives; without it,
        // every row with a long value would match on every page.
        return "select id from ps_prop_def"
             + " where id > ?"
             + "       and (default_value like '%crypt_v1{%'"
             + "            or default_value like '%pbe{%'"
             + "            or long_default_value is not null)"
             + " order by id";
    }


    @Override
    public String getBatchSql() {
        // Columns are 1 id, 2 default_value, 3 long_default_value, matching the constants in
        // rotateBatchRow.
        return "select id, default_value, long_default_value"
             + " from ps_prop_def"
             + " where id in (" + createBatchParamPlaceholders() + ") for update";
    }

    @Override
    public boolean rotateBatchRow(ConnectionWrapper conn, ResultSet rs)
    throws IOException, SQLException, GeneralSecurityException {
        final int idColumn = 1;
        final int defaultValueColumn = 2;
        final int longDefaultValueColumn = 3;

        boolean defaultChanged = false;

        String id = rs.getString(idColumn);
        String defaultValue = rs.getString(defaultValueColumn);
        String longDefaultValue = getJdbcHelper().getClob(rs, longDefaultValueColumn);

        // assert that only one of default_value or long_default_value exists
        if ((defaultValue != null) && (longDefaultValue != null)) {
            // A row with both values set stops processing with its id in the message, rather than
            // choosing which value to keep.
            throw new RuntimeException("PropDef row contains both long and short"
                    + " values: id=" + id);
        }

        // Both values go through the rotater even though at least one of them is null.
        String newDefaultValue = getRotater().rotate(defaultValue);
        String newLongDefaultValue = getRotater().rotate(longDefaultValue);

        boolean longDefaultChanged = Cmp.isChanged(longDefaultValue, newLongDefaultValue);
        // The long column is checked first; the short column is considered only when the long
        // value did not change, which fits the rule that at most one of them is set.
        if (longDefaultChanged) {
            // run the update for long_default_value
            if (!isDryRun()) {
                getJdbcHelper().updateClob(rs, longDefaultValueColumn, newLongDefaultValue);
            }

        } else if ((defaultChanged = Cmp.isChanged(defaultValue, newDefaultValue))) {
            if (!isDryRun()) {
                // run the update for default_value
                rs.updateString(defaultValueColumn, newDefaultValue);
            }
        }

        // For example, a changed long value returns true without defaultChanged ever being
        // evaluated, since it keeps its initial false.
        return longDefaultChanged || defaultChanged;
    }

    @Override
    public String getTableName() {
        return "ps_prop_def";
    }
}
