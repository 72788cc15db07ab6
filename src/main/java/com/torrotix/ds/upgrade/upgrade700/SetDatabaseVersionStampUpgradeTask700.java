package com.torrotix.ds.upgrade.upgrade700;

import com.torrotix.ds.upgrade.AbstractUpgradeTask;

import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.util.Properties;

/**
 * Writes the product version into the ds_database_version stamp row that the server compares with
 * its installed.version at startup. The version is read from the installed.version classpath
 * resource (key installed.version), the same one the server reads; when the updater runs without
 * it on its classpath, the installed.version property is used instead.
 */
public class SetDatabaseVersionStampUpgradeTask700 extends AbstractUpgradeTask {

    public static final String VERSION_KEY = "installed.version";

    private static final String STAMP_ID = "00000000-0000-0000-0000-000000000000";

    private static final String DELETE_STAMP_SQL = "delete from ds_database_version where id = ?";

    private static final String INSERT_STAMP_SQL = "insert into ds_database_version (id, stamp) values (?, ?)";

    @Override
    public void run() throws Exception {
        String version = readClasspathVersion();
        if (version == null) {
            Object value = properties.get(VERSION_KEY);
            version = value == null ? null : value.toString().trim();
        }
        if (version == null || version.isEmpty()) {
            throw new IllegalStateException("No " + VERSION_KEY + " found on the classpath or in the "
                    + VERSION_KEY + " property.");
        }

        // One row with the fixed id, whatever was there before.
        try (PreparedStatement delete = connection.prepareStatement(DELETE_STAMP_SQL)) {
            delete.setString(1, STAMP_ID);
            delete.executeUpdate();
        }
        try (PreparedStatement insert = connection.prepareStatement(INSERT_STAMP_SQL)) {
            insert.setString(1, STAMP_ID);
            insert.setString(2, version);
            insert.executeUpdate();
        }
        System.out.println("Database version stamp set to " + version);
    }

    private String readClasspathVersion() throws IOException {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = getClass().getClassLoader();
        }
        InputStream in = cl.getResourceAsStream(VERSION_KEY);
        if (in == null) {
            in = getClass().getClassLoader().getResourceAsStream(VERSION_KEY);
        }
        if (in == null) {
            return null;
        }
        Properties props = new Properties();
        try (InputStream stream = in) {
            props.load(stream);
        }
        String version = props.getProperty(VERSION_KEY);
        return version == null ? null : version.trim();
    }
}
