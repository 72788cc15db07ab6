/*
 * Wraps one JDBC Connection and caches its PreparedStatements by SQL text, handing out dynamic
 * proxies instead of the raw objects. Each proxy routes calls through a JDBCHolder. The holder
 * makes close idempotent by compare-and-set on its delegate and refreshes the wrapper's last-used
 * time after every successful call; for statements it also counts executions. isValid checks these
 * counters against the configured limits, so a ConnectionTracker can retire a connection that has
 * been idle too long or used too often. Closing the wrapper closes all cached statements before
 * the connection, and the connection is rolled back before it is closed.
 */
package com.torrotix.ds.tools.keyrotate;

import com.torrotix.commons.util.clock.Clock;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

@SuppressWarnings("boxing")
public class ConnectionWrapper implements AutoCloseable {
    final class ConnHolder extends JDBCHolder<Connection> {
        ConnHolder(Connection conn) {
            super(conn);
        }

        @Override
        protected void typedClose(Connection toClose) throws SQLException {
            // The rollback discards uncommitted work; try-with-resources still closes the
            // connection if the rollback throws.
            try (Connection conn = toClose) {
                toClose.rollback();
            }
        }

        @Override
        protected Class<Connection> getType() {
            return Connection.class;
        }

        @Override
        protected Object invokeOnClosed(Object proxy, Method method,
                Object[] args) throws Throwable {
            // After close, isValid answers false and isClosed answers true instead of throwing, so
            // a state check simply sees a dead connection.
            if (method.getName().equals("isValid")) {
                return false;
            }
            if (method.getName().equals("isClosed")) {
                return true;
            }
            return super.invokeOnClosed(proxy, method, args);
        }
    }

    final class StmtHolder extends JDBCHolder<PreparedStatement> {
        /**
         * The SQL text under which this statement is cached in statements.
         */
        private final String key;

        StmtHolder(PreparedStatement stmt, String key) {
            super(stmt);
            this.key = key;
            this.key.getClass();
        }

        @Override
        protected void typedClose(PreparedStatement toClose) throws SQLException {
            // The two-argument remove drops the cache entry only if it still maps to this holder,
            // so a newer statement cached for the same SQL stays in place.
            synchronized (statements) {
                statements.remove(key, this);
            }
            toClose.close();
        }

        @Override
        protected Class<PreparedStatement> getType() {
            return PreparedStatement.class;
        }

        @Override
        protected void afterInvoke(
                Object proxy, Method method, Object[] args, Object result) {
            // Only execution methods count toward maxExecsPerConn; other calls such as setString
            // only refresh the last-used time through super.
            switch (method.getName()) {
            case "execute":
            case "executeLargeUpdate":
            case "executeQuery":
            case "executeUpdate":
            case "executeBatch":
                execCount++;
                break;
            default:
                break;
            }

            super.afterInvoke(proxy, method, args, result);
        }
    }

    /**
     * Gives compare-and-set on each holder's volatile delegate field without an extra
     * AtomicReference object per holder.
     */
    private static final AtomicReferenceFieldUpdater<JDBCHolder, AutoCloseable>
            delegateUpdater = AtomicReferenceFieldUpdater
                    .newUpdater(JDBCHolder.class, AutoCloseable.class, "delegate");

    /**
     * The invocation handler behind each proxy. delegate holds the real JDBC object until it is
     * closed and is null afterwards.
     */
    abstract class JDBCHolder<T extends AutoCloseable> implements InvocationHandler, AutoCloseable {
        protected final T proxy;

        volatile T delegate;

        protected JDBCHolder(T delegate) {
            delegate.getClass();
            delegateUpdater.set(this, delegate);
            Class<T> type = getType();
            // getType is called from this constructor, so subclasses must answer it without
            // relying on their own fields.
            this.proxy = type.cast(
                    Proxy.newProxyInstance(
                            type.getClassLoader(),
                            new Class[] { type },
                            this));
        }

        @Override
        public final Object invoke(Object proxy, Method method, Object[] args)
                throws Throwable {
            T target = this.delegate;

            // Any method named close is caught before the null check, so closing an already closed
            // proxy does nothing instead of failing.
            if (method.getName().equals("close")) {
                atomicClose(target);
                return null;
            } else if (target == null) {
                return invokeOnClosed(proxy, method, args);
            }

            try {
                Object result = method.invoke(target, args);
                afterInvoke(proxy, method, args, result);
                return result;
            } catch (InvocationTargetException e) {
                // Unwraps the reflection wrapper so callers see the driver's own exception, such
                // as an SQLException, and not an InvocationTargetException.
                throw e.getCause();
            }
        }

        protected Object invokeOnClosed(Object proxy, Method method,
                Object[] args) throws Throwable {
            throw new SQLException("closed");
        }

        @Override
        public final void close() throws SQLException {
            atomicClose(this.delegate);
        }

        final void atomicClose(T toClose) throws SQLException {
            if (toClose == null) {
                return;
            }

            // Set delegate to null before closing the delegate. If then
            // concurrently invoke a method on the connection, it will either
            // fail because the delegate is already closed, or fail because
            // delegate is null, or succeed.

            if (!delegateUpdater.compareAndSet(this, toClose, null)) {
                // Another caller already swapped the delegate out and owns the close.
                return;
            }

            // This runs at most once per holder, because only the caller that won the swap gets
            // here.
            typedClose(toClose);
        }

        protected void afterInvoke(
                Object proxy, Method method, Object[] args, Object result) {
            updateLastUsed();
        }

        protected abstract Class<T> getType();

        protected abstract void typedClose(T toClose) throws SQLException;
    }

    private final ConnHolder connHolder;

    private final Clock clock;

    /**
     * Zero turns the idle limit off, and the constructor rejects negative values; testTimeoutSecs
     * and maxExecsPerConn follow the same rule.
     */
    private final long maxIdleMillis;

    private final int testTimeoutSecs;

    private final int maxExecsPerConn;

    private final Map<String, StmtHolder> statements;

    /**
     * Clock nanoseconds of construction or of the last successful proxied call; isValid compares
     * against it.
     */
    private long lastUsed;

    /**
     * Incremented by StmtHolder after each successful execute-type call on any of this
     * connection's statements.
     */
    private int execCount;

    public ConnectionWrapper(Connection connection, Clock clock,
            long maxIdleMillis, int testTimeoutSecs, int maxExecsPerConn) {
        this.connHolder = new ConnHolder(connection);
        this.statements = new HashMap<>();
        this.clock = clock;
        this.clock.getClass();
        this.maxIdleMillis = maxIdleMillis;
        this.testTimeoutSecs = testTimeoutSecs;
        this.maxExecsPerConn = maxExecsPerConn;

        if (this.maxIdleMillis < 0) throw new IllegalArgumentException("maxIdleMillis");
        if (this.testTimeoutSecs < 0) throw new IllegalArgumentException("testTimeoutSecs");
        if (this.maxExecsPerConn < 0) throw new IllegalArgumentException("maxExecsPerConn");

        updateLastUsed();
    }

    protected Connection getConnection() {
        return connHolder.proxy;
    }

    public void commit() throws SQLException {
        getConnection().commit();
    }

    public void rollback() throws SQLException {
        getConnection().rollback();
    }

    /**
     * Returns the cached proxy when the same SQL text was prepared before. If a caller closes that
     * statement, its holder leaves the cache and the next call prepares a new one.
     */
    public PreparedStatement prepare(String sql) throws SQLException {
        sql.getClass();

        StmtHolder stmt;

        synchronized (statements) {
            stmt = this.statements.get(sql);
            if (stmt == null) {
                stmt = new StmtHolder(getConnection().prepareStatement(sql), sql);
                this.statements.put(sql, stmt);
            }
        }

        return stmt.proxy;
    }

    /**
     * The cache key is the SQL text alone, so resultSetType and resultSetConcurrency take effect
     * only when no statement for that text is cached yet.
     */
    public PreparedStatement prepare(String sql, int resultSetType,
            int resultSetConcurrency) throws SQLException {
        sql.getClass();

        StmtHolder stmt;

        synchronized (statements) {
            stmt = this.statements.get(sql);
            if (stmt == null) {
                stmt = new StmtHolder(
                        getConnection().prepareStatement(
                            sql, resultSetType, resultSetConcurrency),
                        sql);
                this.statements.put(sql, stmt);
            }
        }

        return stmt.proxy;
    }

    /**
     * Example: with maxIdleMillis=60000 and the last call 90 s ago, 90e9 ns > 60e9 ns gives false
     * without asking the driver. With maxExecsPerConn=1000 and execCount=1000 it also gives false.
     * The driver is asked only when both checks pass and testTimeoutSecs > 0, and it may wait that
     * many seconds.
     */
    public boolean isValid() throws SQLException {
        long sinceLastUseNs = this.clock.nowNanos() - this.lastUsed;

        if (this.maxIdleMillis > 0
                && sinceLastUseNs > TimeUnit.MILLISECONDS.toNanos(this.maxIdleMillis)) {
            return false;
        }

        if (this.maxExecsPerConn > 0 && this.execCount >= this.maxExecsPerConn) {
            return false;
        }

        if (this.testTimeoutSecs > 0) {
            return getConnection().isValid(this.testTimeoutSecs);
        }

        return true;
    }

    public boolean isClosed() throws SQLException {
        return getConnection().isClosed();
    }

    @Override
    public void close() throws SQLException {
        SQLException cause = null;

        List<StmtHolder> stmts;
        // A copy is taken under the lock because closing each StmtHolder removes it from
        // statements, and removing entries would break iteration over the live map.
        synchronized (statements) {
            stmts = new ArrayList<>(statements.values());
        }

        for (StmtHolder s : stmts) {
            try {
                s.close();
            } catch (SQLException e) {
                if (cause == null) {
                    cause = e;
                } else {
                    cause.addSuppressed(e);
                }
            }
        }

        try {
            // The connection is closed last, after its statements; the first failure is thrown and
            // later ones are suppressed.
            connHolder.close();
        } catch (SQLException e) {
            if (cause == null) {
                cause = e;
            } else {
                cause.addSuppressed(e);
            }
        }

        if (cause != null) {
            throw cause;
        }
    }

    void updateLastUsed() {
        this.lastUsed = this.clock.nowNanos();
    }
}
