/*
 * Runs a startup check inside a transaction from the shared transaction manager. It reaches the
 * raw JDBC connection through the Hibernate session, confirms the database is SQL Server, and
 * reads the current catalog's read-committed-snapshot flag from sys.databases. If the flag is off,
 * it logs the statement needed to turn it on and ends the process with status 1 through
 * SystemWrapper. The short constructor reads the disabled flag from a system property, while the
 * long one lets callers supply their own wrapper and flag.
 */
package com.torrotix.ds;

import com.torrotix.persistence.hibernate.TxManagerReference;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.hibernate.Session;

/**
 * Checks that a Microsoft SQL Server database has the READ_COMMITTED_SNAPSHOT
 * setting ON. If not, it logs instructions for turning it on and terminates
 * the application. The check can be disabled with a system property.
 */
class SQLServerConfigChecker {

    private static final String DISABLED_KEY =
        "com.torrotix.ds.SQLServerConfigChecker.disabled";

    private final Logger log;
    private final TxManagerReference txman;
    private final SystemWrapper systemWrapper;
    private final boolean disabled;

    /**
     * Wraps System.exit so that a subclass can replace the exit with other behaviour.
     */
    static class SystemWrapper {
        void exit(int n) {
            System.exit(n);
        }
    }

    SQLServerConfigChecker(Logger log, TxManagerReference txman) {
        // Boolean.getBoolean is true only when the system property exists and equals "true",
        // ignoring case. Any other value, or no property at all, leaves the check enabled.
        this(log, txman, new SystemWrapper(), Boolean.getBoolean(DISABLED_KEY));
    }

    SQLServerConfigChecker(Logger log, TxManagerReference txman,
            SystemWrapper systemWrapper, boolean disabled)
    {
        this.log = Objects.requireNonNull(log);
        this.txman = Objects.requireNonNull(txman);
        this.systemWrapper = Objects.requireNonNull(systemWrapper);
        this.disabled = disabled;
    }

    boolean isDisabled() {
        return disabled;
    }

    void checkAndExitIfWrong() {
        // forceEnd in the finally block closes the transaction even when the check throws. The
        // disabled test runs inside doWork, so a transaction is still opened and committed when
        // the check is turned off.
        txman.forceBegin();
        try {
            Session session = txman.getSession();
            session.doWork(this::checkReadCommitSnapshotOn);
            txman.commit();
        } finally {
            txman.forceEnd();
        }
    }

    private void checkReadCommitSnapshotOn(Connection connection)
            throws SQLException
    {
        if (isDisabled()) {
            log.debug("SQL Server RCS test disabled");
            return;
        }
        if (!isSqlServer(connection)) {
            log.debug("Database is not SQL Server; skipping RCS test");
            return;
        }
        if (!isReadCommittedSnapshotOn(connection)) {
            String instructions = String.format(
                "%nBefore the application can start, READ_COMMITTED_SNAPSHOT must set to ON by%n"
                    + "your database administrator. To do this, they must execute this statement while%n"
                    + "there are no other clients connected to the named database:%n"
                    + "    alter database [%s] set read_committed_snapshot on%n"
                    + "The statement will not complete until all other clients disconnect. This is a%n"
                    + "restriction imposed by Microsoft SQL Server.",
                connection.getCatalog());
            log.fatal("Micrsoft SQL Server setting READ_COMMITTED_SNAPSHOT is not ON");
            log.info(instructions);
            systemWrapper.exit(1);
            return;
        }
        log.info("Micrsoft SQL Server setting READ_COMMITTED_SNAPSHOT is ON");
    }

    private boolean isSqlServer(Connection connection) throws SQLException {
        DatabaseMetaData metaData = connection.getMetaData();
        String dbProductName = metaData.getDatabaseProductName();
        // Locale.US keeps the lowercase conversion independent of the host's default locale, so
        // the match on the product name behaves the same everywhere.
        return dbProductName.toLowerCase(Locale.US).indexOf("microsoft") != -1;
    }

    private boolean isReadCommittedSnapshotOn(Connection connection)
            throws SQLException
    {
        String query =
            "select is_read_committed_snapshot_on from sys.databases where name = ?";
        try (PreparedStatement stmt = connection.prepareStatement(query)) {
            // The catalog is the database this connection is using, so the query reads the flag
            // for exactly that database.
            stmt.setString(1, connection.getCatalog());
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getBoolean(1);
                }
            }
        }
        // no row for the catalog; treat the setting as off
        return false;
    }

}
