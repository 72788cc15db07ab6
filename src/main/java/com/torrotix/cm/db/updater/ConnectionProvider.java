package com.torrotix.cm.db.updater;

import java.sql.Connection;

/**
 * Interface to connections within {@link DbChangeTask}, such that we can
 * control whether or not we use the Ant JDBC task's connection or programmatically
 * create new connections (possibly with different credentials).
 */
public interface ConnectionProvider {

    /**
     * @return the {@link Connection} to use.
     */
    Connection getConnection();
    /**
     * Creates a new {@link Connection} with the specified credentials.
     * @param credentials {@link Credentials} to use with the
     * connection; requires a non-<code>null</code> instance.
     * @return a new {@link Connection}.
     */
    Connection createConnection(Credentials credentials);
}
