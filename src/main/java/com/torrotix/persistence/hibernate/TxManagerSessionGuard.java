/*
 * The Session that TxManager hands out. It forwards every call to the session TxManager opened,
 * except those that would take the session's lifetime or its transaction away from TxManager:
 * close() and beginTransaction() are refused, and TxManager itself reaches the real ones through
 * the package-private close0() and getTransaction0(). Each guard carries a SessionTimeout started
 * when the session was opened; criteria and queries created through the guard get the remaining
 * budget applied (nothing is applied until a timeout is set on it).
 */
package com.torrotix.persistence.hibernate;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.engine.spi.SessionDelegatorBaseImpl;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.query.spi.NativeQueryImplementor;
import org.hibernate.query.spi.QueryImplementor;

public class TxManagerSessionGuard extends SessionDelegatorBaseImpl {
    private static final long serialVersionUID = 1L;

    private final transient TxManager txman;
    private final transient SessionTimeout sessionTimeout;

    TxManagerSessionGuard(final TxManager txman, final Session session) {
        super(toImplementor(session));
        if (txman == null) {
            throw new NullPointerException();
        }
        this.txman = txman;
        this.sessionTimeout = new SessionTimeout();
    }

    private static SessionImplementor toImplementor(Session session) {
        if (session == null) {
            throw new NullPointerException();
        }
        if (session instanceof SessionImplementor) {
            return (SessionImplementor) session;
        }
        return session.unwrap(SessionImplementor.class);
    }

    /**
     * @return the transaction manager owning this session.
     */
    public TxManager getTxManager() {
        return txman;
    }

    //
    // Package-private access for TxManager
    //

    void close0() {
        delegate().close();
    }

    Transaction getTransaction0() {
        return delegate().getTransaction();
    }

    SessionTimeout getSessionTimeout0() {
        return sessionTimeout;
    }

    Criteria getExecutableCriteria0(DetachedCriteria detachedCriteria) {
        return sessionTimeout.applyTimeout(detachedCriteria.getExecutableCriteria(this));
    }

    //
    // Refused: the session and its transaction belong to TxManager
    //

    @Override
    public void close() {
        throw new UnsupportedOperationException("Directly closing session not permitted");
    }

    @Override
    public Transaction beginTransaction() {
        throw new UnsupportedOperationException("Directly beginning transaction not permitted");
    }

    //
    // Timeout applied to criteria and queries
    //

    @Override
    public Criteria createCriteria(Class persistentClass) {
        return sessionTimeout.applyTimeout(super.createCriteria(persistentClass));
    }

    @Override
    public Criteria createCriteria(Class persistentClass, String alias) {
        return sessionTimeout.applyTimeout(super.createCriteria(persistentClass, alias));
    }

    @Override
    public Criteria createCriteria(String entityName) {
        return sessionTimeout.applyTimeout(super.createCriteria(entityName));
    }

    @Override
    public Criteria createCriteria(String entityName, String alias) {
        return sessionTimeout.applyTimeout(super.createCriteria(entityName, alias));
    }

    @Override
    public QueryImplementor createQuery(String queryString) {
        return sessionTimeout.applyTimeout(super.createQuery(queryString));
    }

    @Override
    public <T> QueryImplementor<T> createQuery(String queryString, Class<T> resultType) {
        return sessionTimeout.applyTimeout(super.createQuery(queryString, resultType));
    }

    @Override
    public NativeQueryImplementor createNativeQuery(String sqlString) {
        return sessionTimeout.applyTimeout(super.createNativeQuery(sqlString));
    }

    @Override
    public NativeQueryImplementor createNativeQuery(String sqlString, Class resultClass) {
        return sessionTimeout.applyTimeout(super.createNativeQuery(sqlString, resultClass));
    }

    @Override
    public NativeQueryImplementor createNativeQuery(String sqlString, String resultSetMapping) {
        return sessionTimeout.applyTimeout(super.createNativeQuery(sqlString, resultSetMapping));
    }
}
