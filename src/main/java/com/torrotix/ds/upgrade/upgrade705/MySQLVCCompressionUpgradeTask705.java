/*
 * Adds a compressed_data longblob column to vc_persistent_record and changes persistent_data to
 * longtext, using one MySQL alter statement. It does this only when the JDBC metadata shows no
 * compressed_data column on that table yet. When the column exists, a second run just prints a
 * message.
 */
package com.torrotix.ds.upgrade.upgrade705;

import com.torrotix.ds.upgrade.AbstractUpgradeTask;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class MySQLVCCompressionUpgradeTask705 extends AbstractUpgradeTask {

    @Override
    public void run() throws SQLException {
        if (!vcCompressedDataColumnExists()) {
            System.out.println("Updating VC tables to support compression in MySQL.");
            final String sql = "alter table vc_persistent_record add column compressed_data longblob, " +
                    "modify column persistent_data longtext";
            try (PreparedStatement alterTable = connection.prepareStatement(sql)) {
                alterTable.executeUpdate();
            }
        }
        else {
            System.out.println("VC tables have already been updated to support compression in MySQL.");
        }
        
    }
    
    /**
     * Scans the metadata for every column of every table, since all filters are null. It compares
     * the table name (column 3) and the column name (column 4) case-insensitively. The loop stops
     * after the first match and returns false if nothing matches.
     */
    private boolean vcCompressedDataColumnExists() throws SQLException {
        DatabaseMetaData md = connection.getMetaData();
        try (ResultSet rs = md.getColumns(null, null, null, null)) {
            
            boolean exists = false;
            while (rs.next() && !exists) {
                String curTableName = rs.getString(3);
                String curColumnName = rs.getString(4);
                if (curTableName.equalsIgnoreCase("vc_persistent_record") &&
                        curColumnName.equalsIgnoreCase("compressed_data")) {
                    exists = true;
                }
            }
            return exists;
        }
    }

}
