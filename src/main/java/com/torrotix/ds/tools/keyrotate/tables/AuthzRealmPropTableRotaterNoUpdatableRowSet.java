/*
 * Rotates authorization realm properties without updating through the result set. The query is
 * prepared plainly, and each changed value is written by its own UPDATE. That UPDATE matches the
 * row by realm id, name and the value as originally read.
 */
package com.torrotix.ds.tools.keyrotate.tables;

import com.torrotix.ds.tools.keyrotate.ConnectionWrapper;
import com.torrotix.ds.tools.keyrotate.KeyRotateStats;
import com.torrotix.ds.tools.keyrotate.SecureValueKeyRotaterFactory;

import java.io.PrintStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Updates rows with a separate update statement instead of through the result set.
 */
public class AuthzRealmPropTableRotaterNoUpdatableRowSet
    extends AuthzRealmPropTableRotater {

    public AuthzRealmPropTableRotaterNoUpdatableRowSet(boolean dryRun, PrintStream verboseOut,
            SecureValueKeyRotaterFactory rotaterFactory,
            KeyRotateStats stats) {
        super(dryRun, verboseOut, rotaterFactory, stats);
    }

    @Override
    protected PreparedStatement prepareQuery(ConnectionWrapper conn)
    throws SQLException {
        // No updatable cursor is requested here, because updateRow never writes through rs.
        return conn.prepare(getQuerySql());
    }

    @Override
    protected boolean updateRow(ConnectionWrapper conn, ResultSet rs, String replacement)
    throws SQLException {

        // A new statement is prepared for every changed row.
        PreparedStatement update = conn.prepare(getUpdateSql());
        update.setString(1, replacement);
        // realm id of the existing row
        update.setString(2, rs.getString(getRealmIdColumn()));
        // original name and value in the database
        update.setString(3, rs.getString(getNameColumn()));
        // Matching the old value too means that if the value changed after it was read, zero rows
        // match and the method returns false.
        update.setString(4, rs.getString(getValueColumn()));

        // More than one row counts as success, e.g. two rows sharing realm id, name and value are
        // both rewritten and 2 >= 1 gives true.
        return update.executeUpdate() >= 1;
    }

    protected String getUpdateSql() {
        return "update sec_authorization_realm_prop set value=?"
                + " where sec_authorization_realm_id=?"
                + "       and name = ?"
                + "       and value = ?";
    }
}
