/*
 * Wraps one connection supplied by the caller and returns it on every request. It refuses to
 * create new connections, so every action shares that single connection.
 */
package com.torrotix.cm.db.updater;

import java.sql.Connection;

public class LibraryConnectionProvider
implements ConnectionProvider {
    private final Connection connection;

    public LibraryConnectionProvider(Connection connection) {
        this.connection = connection;
    }

    @Override
    public Connection getConnection() {
        return this.connection;
    }

    @Override
    public Connection createConnection(Credentials credentials) {
        throw new RuntimeException("Cannot create a new connection from within a library connection.");
    }
}
