/*
 * Wraps a Hibernate SessionFactory so the rest of the program can read its metadata but cannot
 * manage sessions through it. Calls that would do any of the following throw
 * UnsupportedOperationException: open a session, a stateless session or an entity manager; build
 * one through options; close the factory; unwrap it; hand out a JNDI reference; or register named
 * queries and entity graphs. The only way to a session is getCurrentSession, which asks the
 * TxManager for the session it holds, so session lifetime stays with that manager. Statistics,
 * cache, metamodel, filter, fetch-profile and metadata lookups, and the open/closed state, pass
 * straight to the delegate.
 */
package com.torrotix.persistence.hibernate;

import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.persistence.EntityGraph;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceUnitUtil;
import javax.persistence.Query;
import javax.persistence.SynchronizationType;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.metamodel.EntityType;

import org.hibernate.Cache;
import org.hibernate.HibernateException;
import org.hibernate.Metamodel;
import org.hibernate.Session;
import org.hibernate.SessionBuilder;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;
import org.hibernate.StatelessSessionBuilder;
import org.hibernate.TypeHelper;
import org.hibernate.boot.spi.SessionFactoryOptions;
import org.hibernate.engine.spi.FilterDefinition;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.metadata.CollectionMetadata;
import org.hibernate.stat.Statistics;

public class TxManagerSessionFactoryGuard implements SessionFactory {
    private static final long serialVersionUID = 1L;

    /**
     * Marked transient, so only the delegate belongs to the serialized form; the TxManager is this
     * guard's sole source of sessions.
     */
    private final transient TxManager txman;
    private final SessionFactory delegate;

    /**
     * Package-private, so guards are created only inside this package. Each field is assigned
     * before its null check, but the NullPointerException aborts construction, so no guard exists
     * with either reference null.
     */
    TxManagerSessionFactoryGuard(final TxManager txman, final SessionFactory delegate) {
        this.txman = txman;
        if (txman == null) {
            throw new NullPointerException();
        }
        this.delegate = delegate;
        if (delegate == null) {
            throw new NullPointerException();
        }
    }

    /**
     * Refused so that sessions never come from this guard except through getCurrentSession and the
     * TxManager.
     */
    @Override
    public Session openSession() throws HibernateException {
        throw new UnsupportedOperationException("Directly creating session not permitted");
    }

    /**
     * Refused because holders of this guard do not own the factory's lifetime; isOpen and isClosed
     * still report the delegate's real state.
     */
    @Override
    public void close() throws HibernateException {
        throw new UnsupportedOperationException("Directly closing session factory not permitted");
    }

    /**
     * Stateless sessions and both session builders are refused for the same reason as openSession,
     * with or without a caller-supplied JDBC connection.
     */
    public StatelessSession openStatelessSession() {
        throw new UnsupportedOperationException("Directly creating session not permitted");
    }

    public StatelessSession openStatelessSession(Connection connection) {
        throw new UnsupportedOperationException("Directly creating session not permitted");
    }

    public SessionBuilder withOptions() {
        throw new UnsupportedOperationException("Directly creating session not permitted");
    }

    public StatelessSessionBuilder withStatelessOptions() {
        throw new UnsupportedOperationException("Directly creating session not permitted");
    }

    /**
     * Refused for every class, including SessionFactory itself, so the delegate cannot be reached
     * by unwrapping this guard.
     */
    public <T> T unwrap(Class<T> cls) {
        throw new UnsupportedOperationException("Unwrapping session factory not permitted");
    }

    public Reference getReference() throws NamingException {
        throw new UnsupportedOperationException("Getting JNDI reference not supported");
    }

    /**
     * Returns whatever session the TxManager currently holds rather than asking the delegate, so
     * session and transaction binding come from that manager.
     */
    @Override
    public Session getCurrentSession() throws HibernateException {
        return txman.getSession();
    }

    /**
     * All four entity-manager overloads are refused, since an EntityManager would be a second path
     * to a session.
     */
    public EntityManager createEntityManager() {
        throw new UnsupportedOperationException("Directly creating entity manager not permitted");
    }

    public EntityManager createEntityManager(SynchronizationType synchronizationType) {
        throw new UnsupportedOperationException("Directly creating entity manager not permitted");
    }

    public EntityManager createEntityManager(SynchronizationType synchronizationType, Map map) {
        throw new UnsupportedOperationException("Directly creating entity manager not permitted");
    }

    public EntityManager createEntityManager(Map map) {
        throw new UnsupportedOperationException("Directly creating entity manager not permitted");
    }

    /**
     * Registering named queries and entity graphs is refused, which keeps the delegate's
     * configuration as it was built.
     */
    public void addNamedQuery(String name, Query query) {
        throw new UnsupportedOperationException("Directly configuring session factory not permitted");
    }

    public <T> void addNamedEntityGraph(String graphName, EntityGraph<T> entityGraph) {
        throw new UnsupportedOperationException("Directly configuring session factory not permitted");
    }

    /**
     * Forwards to the delegate; the object returned is the delegate's own implementor, not this
     * guard.
     */
    @Override
    public SessionFactoryImplementor getSessionFactory() {
        return delegate.getSessionFactory();
    }

    /**
     * From here on every method forwards unchanged to the delegate; these are lookups and state
     * queries that neither open a session nor alter the factory.
     */
    @Override
    public <T> List<EntityGraph<? super T>> findEntityGraphsByType(Class<T> entityClass) {
        return delegate.findEntityGraphsByType(entityClass);
    }

    @Override
    public SessionFactoryOptions getSessionFactoryOptions() {
        return delegate.getSessionFactoryOptions();
    }

    @Override
    public String getEntityManagerFactoryName() {
        return delegate.getEntityManagerFactoryName();
    }

    @Override
    public EntityType getEntityTypeByName(String entityName) {
        return delegate.getEntityTypeByName(entityName);
    }

    @Override
    public Statistics getStatistics() {
        return delegate.getStatistics();
    }

    @Override
    public CriteriaBuilder getCriteriaBuilder() {
        return delegate.getCriteriaBuilder();
    }

    @Override
    public boolean isClosed() {
        return delegate.isClosed();
    }

    @Override
    public Cache getCache() {
        return delegate.getCache();
    }

    @Override
    public Set getDefinedFilterNames() {
        return delegate.getDefinedFilterNames();
    }

    @Override
    public Metamodel getMetamodel() {
        return delegate.getMetamodel();
    }

    @Override
    public FilterDefinition getFilterDefinition(String filterName) throws HibernateException {
        return delegate.getFilterDefinition(filterName);
    }

    @Override
    public boolean isOpen() {
        return delegate.isOpen();
    }

    @Override
    public boolean containsFetchProfileDefinition(String name) {
        return delegate.containsFetchProfileDefinition(name);
    }

    @Override
    public TypeHelper getTypeHelper() {
        return delegate.getTypeHelper();
    }

    @Override
    public ClassMetadata getClassMetadata(Class entityClass) {
        return delegate.getClassMetadata(entityClass);
    }

    @Override
    public Map<String, Object> getProperties() {
        return delegate.getProperties();
    }

    @Override
    public ClassMetadata getClassMetadata(String entityName) {
        return delegate.getClassMetadata(entityName);
    }

    @Override
    public PersistenceUnitUtil getPersistenceUnitUtil() {
        return delegate.getPersistenceUnitUtil();
    }

    @Override
    public CollectionMetadata getCollectionMetadata(String roleName) {
        return delegate.getCollectionMetadata(roleName);
    }

    @Override
    public Map<String, ClassMetadata> getAllClassMetadata() {
        return delegate.getAllClassMetadata();
    }

    @Override
    public Map getAllCollectionMetadata() {
        return delegate.getAllCollectionMetadata();
    }
}
