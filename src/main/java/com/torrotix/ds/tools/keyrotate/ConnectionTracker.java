/*
 * Gives each thread its own ConnectionWrapper, kept in a ThreadLocal and reused across get calls
 * while it still reports valid. When a thread has none, or its connection has gone stale, a new
 * one is drawn from the wrapped source and recorded in a shared set. That set lets close shut
 * every connection created by any thread. Closing detaches the source first, so any later attempt
 * to obtain a new connection fails with IllegalStateException.
 */
package com.torrotix.ds.tools.keyrotate;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

public class ConnectionTracker implements ConnectionSource, AutoCloseable {
    private final ThreadLocal<ConnectionWrapper> tlsConnection;

    /**
     * Every connection handed out and not yet replaced. It is guarded by this object's lock and
     * becomes null once close has run.
     */
    private Set<ConnectionWrapper> connections;

    private ConnectionSource connectionSource;

    public ConnectionTracker(ConnectionSource connSource) {
        this.connectionSource = connSource;
        this.connectionSource.getClass();
        this.tlsConnection = new ThreadLocal<>();
        this.connections = new HashSet<>();
    }

    @Override
    public ConnectionWrapper get() throws SQLException {
        ConnectionWrapper conn = tlsConnection.get();

        if (conn == null) {
            conn = recycleConnection(null);
        } else {
            boolean valid;

            try {
                // A SQLException from the validity check is treated as an invalid connection, so
                // the thread gets a fresh connection instead of a failure.
                valid = conn.isValid();
            } catch (SQLException swallowed) {
                valid = false;
            }

            if (!valid) {
                try {
                    // Close errors are ignored because this connection is being thrown away
                    // anyway.
                    conn.close();
                } catch (SQLException swallowed) {
                    // swallow
                }
                conn = recycleConnection(conn);
            }
        }

        return conn;
    }

    /**
     * Draws a new connection, makes it the calling thread's current one and swaps it for toDiscard
     * in the tracking set; toDiscard is null when the thread had no connection.
     */
    private synchronized ConnectionWrapper recycleConnection(
            ConnectionWrapper toDiscard)
                throws SQLException {
        // NOTE: Lock in synchronized method is recursive.
        if (connectionSource == null) {
            throw new IllegalStateException("closed");
        }
        ConnectionWrapper conn = connectionSource.get();
        tlsConnection.set(conn);
        connections.add(conn);
        if (toDiscard != null) {
            connections.remove(toDiscard);
        }
        return conn;
    }

    @Override
    public void close() throws SQLException {
        // The set is taken and the source cleared under the lock, but the connections are closed
        // outside it; the first failure is thrown with later ones suppressed.
        Set<ConnectionWrapper> conns = preClose();

        SQLException cause = null;

        for (ConnectionWrapper c : conns) {
            try {
                c.close();
            } catch (SQLException e) {
                if (cause == null) {
                    cause = e;
                } else {
                    cause.addSuppressed(e);
                }
            }
        }

        if (cause != null) {
            throw cause;
        }
    }

    private synchronized Set<ConnectionWrapper> preClose() {
        Set<ConnectionWrapper> conns = this.connections;
        this.connectionSource = null;
        this.connections = null;
        return conns;
    }
}
