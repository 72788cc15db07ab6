/*
 * Opens JDBC connections from the product configuration and, through loadDatabaseInfo, reads the
 * database product name and the schema version tables into a DatabaseInfo kept on this object.
 * getDatabaseInfo and getSQLDialect work only after that load has succeeded, so callers must run
 * loadDatabaseInfo first. Every connection comes back with auto-commit off, so each caller owns
 * its transaction.
 */
package com.torrotix.ds.tools.utils.db;

import com.torrotix.ds.tools.ProductConfig;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DatabaseAccess {
    final static String SCHEMA_DATABASE_VERSION_SQL
            = "select stamp from ds_database_version"
            + " where id='00000000-0000-0000-0000-000000000000'";
    
    /**
     * Returns one row per release name with its integer schema version; these rows become the map
     * that DatabaseInfo searches.
     */
    final static String SCHEMA_VERSION_SQL
            = "select release_name, ver from ds_db_version";

    private final ProductConfig productConfig;

    private DatabaseInfo databaseInfo;

    @SuppressWarnings("PMD.NullAssignment")
    public DatabaseAccess(ProductConfig productConfig) {
        this.productConfig = productConfig;
        // Calling getClass() on a null reference throws NullPointerException, so a null config is
        // rejected here rather than on the first connection.
        this.productConfig.getClass();
    }


    public DatabaseInfo getDatabaseInfo() {
        // The field is read into a local once, so the null check and the return see the same
        // value.
        DatabaseInfo info = databaseInfo;
        if (info == null) {
            throw new IllegalStateException("database info not loaded");
        }
        return info;
    }


    /**
     * TX semantics: transaction will be started automatically;
     * caller must commit or rollback.
     */
    public Connection getConnection() throws SQLException {
        Connection connection = DriverManager.getConnection(
                productConfig.getJdbcUrl(),
                productConfig.getJdbcUser(),
                productConfig.getJdbcPassword());
        connection.setAutoCommit(false);
        connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        return connection;
    }


    public SQLDialect getSQLDialect() {
        DatabaseInfo info = getDatabaseInfo();
        // Each call builds a new dialect object from the product name, and it throws
        // IllegalStateException before a load.
        return SQLDialect.getInstance(info);
    }


    @SuppressWarnings("PMD.SystemPrintln")
    public void loadDatabaseInfo() throws SQLException {
        DatabaseInfo info;

        try (Connection connection = getConnection()) {
            DatabaseMetaData dbmd = connection.getMetaData();

            // This value is kept if the stamp query returns no rows; if it returns several, the
            // last row read wins.
            String schemaDatabaseVersion = "<none>";
            Map<String,Integer> schemaVersions = Collections.emptyMap();

            try (Statement stmt = connection.createStatement()) {
                try (ResultSet rs = stmt.executeQuery(SCHEMA_DATABASE_VERSION_SQL)) {
                    while (rs.next()) {
                        schemaDatabaseVersion = rs.getString(1);
                    }
                }

                Map<String,Integer> versions = new HashMap<>();
                try (ResultSet rs = stmt.executeQuery(SCHEMA_VERSION_SQL)) {
                    while (rs.next()) {
                        String release = rs.getString(1);
                        int version = rs.getInt(2);
                        // If a release name appears twice, the later row's version is kept.
                        versions.put(release, version);
                    }
                }
                schemaVersions = versions;
            }

            info = new DatabaseInfo(
                dbmd.getDatabaseProductName(),
                schemaDatabaseVersion,
                schemaVersions);

            System.out.printf("  db=[%s] version=[%s] major=%d minor=%d%n",
                    dbmd.getDatabaseProductName(),
                    dbmd.getDatabaseProductVersion(),
                    dbmd.getDatabaseMajorVersion(),
                    dbmd.getDatabaseMinorVersion());
            System.out.printf("  driver=[%s] version=[%s] major=%d minor=%d%n",
                    dbmd.getDriverName(),
                    dbmd.getDriverVersion(),
                    dbmd.getDriverMajorVersion(),
                    dbmd.getDriverMinorVersion());
            // For example, with n1_6.2=5 and n1_6.10=3 stored, this prints release=[n1_6.10]
            // version=3, because release names are compared numerically.
            System.out.printf("  release=[%s] version=%d schemaversion=[%s]%n",
                    info.getLatestRelease(),
                    info.getSchemaVersion(info.getLatestRelease()),
                    info.getSchemaDatabaseVersion());

            // This commit ends the read-only transaction, since getConnection turned auto-commit
            // off.
            connection.commit();
        }

        // The field is set only after the connection closes normally, so a failure leaves any
        // earlier DatabaseInfo in place.
        databaseInfo = info;
    }
}
