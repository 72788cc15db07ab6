/*
 * Stores and reads one integer version per release name in a table whose table and column names
 * are set at construction, using connections from the supplied ConnectionProvider.
 * getCurrentVersion looks up the release's row and yields 0 when none exists. setCurrentVersion
 * deletes the release's row, inserts a fresh one and commits, so the commit is what makes the new
 * version visible.
 */
package com.torrotix.cm.db.updater;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class VersionController {
    private final String tableName;
    private final String releaseColumn;
    private final String versionColumn;
    private final ConnectionProvider connProvider;
    
    VersionController(ConnectionProvider connProvider, String tableName, 
                      String releaseColumn, String versionColumn) {
        
        this.tableName = tableName;
        this.releaseColumn = releaseColumn;
        this.versionColumn = versionColumn;
        this.connProvider = connProvider;
    }
    
    int getCurrentVersion(String release) throws SQLException {
        Connection conn = connProvider.getConnection();
        
        // Stays 0 when no row matches, so a release never recorded reads as version 0.
        int currentVersion = 0;
        String sql = "SELECT " + versionColumn + " FROM " + tableName + 
                     " WHERE " + releaseColumn + " = ?";
        
        PreparedStatement stmt = conn.prepareStatement(sql);
        try {
            stmt.setString(1, release);
            ResultSet rs = stmt.executeQuery();
            try {
                // Only the first row is read; any further rows for the same release are ignored.
                if (rs.next()) {
                    currentVersion = rs.getInt(1);
                }
            }
            finally {
                rs.close();
            }
        }
        catch (SQLException e) {
            // Logs the release, then rethrows so the caller still sees the failure; the finally
            // block still closes the statement.
            System.out.println("Unable to determine version for " + release);
            throw e;
        }
        finally {
            stmt.close();
        }
        
        return currentVersion;
    }
    
    void setCurrentVersion(String release, int version) throws SQLException {
        Connection conn = connProvider.getConnection();
        
        // replace any existing row for the release with a new one
        String delSql = "DELETE FROM " + tableName + 
                        " WHERE " + releaseColumn + " = ?";
        // Deleting first means a later read finds only the row inserted below, whether or not one
        // existed before.
        try (PreparedStatement stmt = conn.prepareStatement(delSql)) {
            stmt.setString(1, release);
            stmt.executeUpdate();
        }
        
        String insertSql = "INSERT INTO " + tableName + 
                           " (" + releaseColumn + ", " + versionColumn + ")" +
                           " VALUES (?, ?)";
        try (PreparedStatement stmt = conn.prepareStatement(insertSql)) {
            stmt.setString(1, release);
            stmt.setInt(2, version);
            stmt.executeUpdate();
        }
        
        // With auto-commit off, the delete and insert take effect together only here; a failure
        // before this point leaves nothing committed.
        conn.commit();
    }
}
