/*
 * Builds Hibernate queries and loads entities so that results are limited to what the current user
 * may read. Secured types get a security restriction from getSecurityResourceFactory or
 * FactoryLookup; each user is checked for all permissions on every call, and such users, or a null
 * user, get no restriction. Security is added in one of three ways: as an IN subquery or a
 * correlated EXISTS on resourceId in the legacy Criteria and DetachedCriteria builders, as a
 * predicate on a CriteriaQueryHelper, or by calling assertRead on an entity after it loads. The
 * inner QueryGetter classes are fluent builders bound to this factory's session. Subclasses
 * describe the query, and get() runs it and then checks access.
 */
package com.torrotix.ds.persistence.database;

import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.persistence.AbstractSecurityResourceFactory;
import com.torrotix.ds.persistence.HBCompatUtil;
import com.torrotix.ds.security.SecuredAbstractEntity;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.Action;
import com.torrotix.security.Secured;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.persistence.LockModeType;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Root;
import javax.persistence.metamodel.EntityType;
import javax.persistence.metamodel.SingularAttribute;

import org.hibernate.Criteria;
import org.hibernate.LockMode;
import org.hibernate.LockOptions;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.hibernate.query.Query;

public abstract class DatabaseFactory extends AbstractSecurityResourceFactory {

    /**
     * Read once when the class loads, so changing the system property later has no effect. The
     * value is trimmed, so " true " also counts as true. When true, attachSecurityCriteria emits
     * an EXISTS subquery correlated on the root alias. When false, it emits "resourceId in
     * (subquery)".
     */
    private static final boolean useCorrelatedSecuritySubquery = Boolean.parseBoolean(System
            .getProperty(
                "com.torrotix.ds.persistence.database.DatabaseFactory.useCorrelatedSecuritySubquery",
                "false")
            .trim());

    /**
     * Returns null when no user is found or the user holds all permissions, and callers then add
     * no restriction at all. Otherwise it returns a detached query over the resources the user may
     * read, using the read action registered for clazz.
     */
    private static DetachedCriteria getSecuritySubcriteria(Class<? extends UDSecured> clazz) {
        SecurityResourceFactory resourceFactory = FactoryLookup.getSecurityResourceFactory();

        // Grab the read action for the class to limit results to only what the user can see
        Action readAction = SecuritySchemaHelper.getInstance().getReadActionForSecuredClass(clazz);

        SecurityUser user = UserLookup.getUser();
        DetachedCriteria subcriteria = null;

        if (user != null && !SecurityConfiguration.getInstance().isUserWithAllPermissions(user.getId())) {
            SecurityResourceType resourceType = readAction.getResourceType();
            subcriteria = resourceFactory.getCriteriaForResourcesUserHasActionTo(user, readAction, resourceType);
        }

        return subcriteria;
    }

    /**
     * Criteria counterpart of the DetachedCriteria overload below, with identical logic. In
     * correlated mode the root criteria must carry an alias; prepareSecurityCriteriaAlias supplies
     * one, and without it this throws.
     */
    protected static void attachSecurityCriteria(Criteria result, Class<? extends UDSecured> clazz) {
        DetachedCriteria subcriteria = getSecuritySubcriteria(clazz);
        if (subcriteria != null) {
            if (useCorrelatedSecuritySubquery) {
                String alias = result.getAlias();
                if (alias == null) {
                    throw new RuntimeException("criteria has no root alias");
                }
                // Binds the subquery to the outer row. With alias "sectarget" this compares
                // rtfResource.id with sectarget.resourceId, so EXISTS is true only for readable
                // rows.
                subcriteria.add(Restrictions.eqProperty("rtfResource.id", alias + ".resourceId"));
                result.add(Subqueries.exists(subcriteria));
            }
            else {
                result.add(Subqueries.propertyIn("resourceId", subcriteria));
            }
        }
    }

    /**
     * Uses the same alias rule as the Criteria overload. The alias passed to
     * DetachedCriteria.forClass must be non-null in correlated mode.
     */
    protected static void attachSecurityCriteria(DetachedCriteria result, Class<? extends UDSecured> clazz) {
        DetachedCriteria subcriteria = getSecuritySubcriteria(clazz);
        if (subcriteria != null) {
            if (useCorrelatedSecuritySubquery) {
                String alias = result.getAlias();
                if (alias == null) {
                    throw new RuntimeException("criteria has no root alias");
                }
                subcriteria.add(Restrictions.eqProperty("rtfResource.id", alias + ".resourceId"));
                result.add(Subqueries.exists(subcriteria));
            }
            else {
                result.add(Subqueries.propertyIn("resourceId", subcriteria));
            }
        }
    }

    /**
     * Adds two restrictions that are ANDed, so a row must appear in both the readable set and the
     * writable set. This always uses the IN form and ignores useCorrelatedSecuritySubquery, so no
     * root alias is needed.
     */
    protected static void attachReadWriteSecurityCriteria(Criteria result,
                                                          Class<? extends UDSecured> clazz) {
        SecurityResourceFactory resourceFactory = FactoryLookup.getSecurityResourceFactory();

        // Grab the read action for the class to limit results to only what the user can see
        Action readAction = SecuritySchemaHelper.getInstance().getReadActionForSecuredClass(clazz);
        Action writeAction = SecuritySchemaHelper.getInstance().getWriteActionForSecuredClass(clazz);

        SecurityUser user = UserLookup.getUser();
        if (user != null && !SecurityConfiguration.getInstance().isUserWithAllPermissions(user.getId())) {
            DetachedCriteria readSubCriteria = resourceFactory.getCriteriaForResourcesUserHasActionTo(user, readAction,
                                                                                                      readAction.getResourceType());
            // The write subquery is given the read action's resource type rather than one taken
            // from writeAction.
            DetachedCriteria writeSubCriteria = resourceFactory.getCriteriaForResourcesUserHasActionTo(user, writeAction,
                                                                                                       readAction.getResourceType());

            result.add(Subqueries.propertyIn("resourceId", readSubCriteria));
            result.add(Subqueries.propertyIn("resourceId", writeSubCriteria));
        }
    }

    /**
     * Substitutes "sectarget" only when correlated mode is on and no alias was given. In every
     * other case the alias comes back unchanged, including null when the mode is off.
     */
    protected static String prepareSecurityCriteriaAlias(String alias) {
        if (useCorrelatedSecuritySubquery && alias == null) {
            alias = "sectarget";
        }
        return alias;
    }

    protected DatabaseFactory(SecurityResourceFactory securityResourceFactory,
                              TeamFactory teamFactory) {

        // Passes SecuritySchemaHelper::getInstance as a supplier, so the parent looks up the
        // schema helper when it needs it instead of receiving one instance now.
        super(securityResourceFactory, teamFactory, SecuritySchemaHelper::getInstance);
    }

    /**
     * Every query in this class and its inner getters goes through this session, which belongs to
     * the current transaction manager.
     */
    public Session getSession() {
        return UDTxManagerLookup.get().getSession();
    }

    /**
     * The generated criteria adds security for UDSecured classes.
     *
     * @param clazz The class of the criteria to load.
     * @param alias The alias to use - prepareSecurityCriteriaAlias() must be used on this alias.
     * @return The minimally filtered hibernate criteria object.
     */
    @Deprecated
    public Criteria generateCriteria(Class<?> clazz, String alias) {
        // A type is treated as secured by assignability to UDSecured. Types that are not secured
        // get a plain criteria, with the alias used as given.
        boolean isSecured = UDSecured.class.isAssignableFrom(clazz);
        if (alias == null && isSecured) {
            // Needed before creating the criteria, because correlated mode reads the alias back
            // from the root criteria.
            alias = prepareSecurityCriteriaAlias(alias);
        }

        Criteria result = generateCriteriaWithAlias(clazz, alias);
        if (isSecured) {
            Class<UDSecured> securedClass = (Class<UDSecured>)clazz;
            attachSecurityCriteria(result, securedClass);
        }

        return result;
    }
    
    /**
     * Convenience overload for queries whose result type matches the root type.
     */
    public <T> CriteriaQueryHelper<T, T> createCriteriaQueryHelper(Class<T> resultAndRootType) {
        return createCriteriaQueryHelper(resultAndRootType, resultAndRootType);
    }
    
    /**
     * The choice of secured or plain depends on rootType, not resultType. So a query that projects
     * a plain result from a secured root is still filtered.
     */
    public <T, R> CriteriaQueryHelper<T, R> createCriteriaQueryHelper(Class<T> resultType, Class<R> rootType) {
        if (UDSecured.class.isAssignableFrom(rootType)) {
            return (CriteriaQueryHelper<T, R>) createSecuredCriteriaQueryHelper(resultType, rootType.asSubclass(UDSecured.class));
        } else {
            return CriteriaQueryHelper.create(getSession(), resultType, rootType);
        }
    }
    
    /**
     * The predicate is added to the helper only for a user without all permissions. Callers then
     * add their own conditions on top, and those are combined with this one.
     */
    private <T, R extends UDSecured> CriteriaQueryHelper<T, R> createSecuredCriteriaQueryHelper(
            Class<T> resultType, Class<R> rootType) {
        CriteriaQueryHelper<T, R> helper = CriteriaQueryHelper.create(getSession(), resultType, rootType);
        Action readAction = SecuritySchemaHelper.getInstance().getReadActionForSecuredClass(rootType);
        SecurityUser user = UserLookup.getUser();
        SecurityConfiguration securityConfig = SecurityConfiguration.getInstance();
        if (user != null && !securityConfig.isUserWithAllPermissions(user.getId())) {
            SecurityResourceType resourceType = readAction.getResourceType();
            SecurityResourceFactory resourceFactory = getSecurityResourceFactory();
            resourceFactory.addSecurityPredicate(helper, user, readAction, resourceType);
        }
        return helper;
    }

    /**
     * The DetachedCriteria generated adds security for UDSecured classes.
     *
     * @param clazz The class of the detached criteria to generate for.
     * @param alias The alias to use - prepareSecurityCriteriaAlias() must be used on this alias.
     * @return The minimally filtered DetachedCriteria for the class.
     */
    public DetachedCriteria generateDetachedCriteria(Class<?> clazz, String alias) {
        // Follows the same steps as generateCriteria, but builds a DetachedCriteria with no
        // session, for use as a subquery.
        boolean isSecured = UDSecured.class.isAssignableFrom(clazz);
        if (alias == null && isSecured) {
            alias = prepareSecurityCriteriaAlias(alias);
        }

        DetachedCriteria result = DetachedCriteria.forClass(clazz, alias);
        if (isSecured) {
            Class<UDSecured> securedClass = (Class<UDSecured>)clazz;
            attachSecurityCriteria(result, securedClass);
        }

        return result;
    }

    @Deprecated
    public Criteria generateReadWriteCriteria(Class<?> clazz, String alias) {
        // No alias preparation happens here. The read-write restriction always uses IN, so it has
        // no need for one.
        Criteria result = generateCriteriaWithAlias(clazz, alias);
        if (UDSecured.class.isAssignableFrom(clazz)) {
            Class<UDSecured> securedClass = (Class<UDSecured>)clazz;
            attachReadWriteSecurityCriteria(result, securedClass);
        }

        return result;
    }

    public Criteria generateCriteriaIfNotAdmin(Class<?> clazz) {
        return generateCriteriaIfNotAdmin(clazz, null);
    }

    /**
     * Generates a filtered Criteria for non-admin users.
     *
     * WARNING: Do not use this method for finding User records, as it may leak User information to non-admin users.
     *
     * @param clazz The class of the criteria to generate.
     * @param alias The alias to use - prepareSecurityCriteriaAlias() must be used on this alias.
     * @return The filtered criteria, or if the user is an admin, the unfiltered HibernateCriteria.
     */
    @Deprecated
    public Criteria generateCriteriaIfNotAdmin(Class<?> clazz, String alias) {
        // An admin gets an unfiltered criteria with the given alias. Everyone else goes through
        // generateCriteria, which still skips filtering for users who hold all permissions.
        boolean isAdmin = UserLookup.isAdmin(UserLookup.getUser());
        if (isAdmin) {
            return getSession().createCriteria(clazz, alias);
        } else {
            return generateCriteria(clazz, alias);
        }
    }

    /**
     * The generated criteria adds security for UDSecured classes.
     *
     * @param clazz The class of the criteria to load.
     * @return The minimally filtered hibernate criteria object.
     */
    @Deprecated
    public Criteria generateCriteria(Class<?> clazz) {
        return generateCriteria(clazz, null);
    }

    /**
     * The DetachedCriteria generated adds security for UDSecured classes.
     *
     * @param clazz The class of the detached criteria to generate for.
     * @return The minimally filtered DetachedCriteria for the class.
     */
    public DetachedCriteria generateDetachedCriteria(Class<?> clazz) {
        return generateDetachedCriteria(clazz, null);
    }

    @Deprecated
    public Criteria generateReadWriteCriteria(Class<?> clazz) {
        return generateReadWriteCriteria(clazz, null);
    }

    /**
     * Gets an entity for an id without doing a security check.
     *
     * Be careful if you are going to return entities to users, as you won't check to ensure that
     * he or she is allowed to access the entity.
     *
     * @param persistentClass The class of the entity to load.
     * @param id              The id of the entity to load.
     * @param typeName        The type name of the entity (used in exception messages)
     * @param <T>             The type of the entity.
     * @return the entity for the id.
     */
    protected <T extends AbstractEntity<UUID>> T getEntityForIdWithoutSecurity(Class<T> persistentClass, Object id,
                                                               String typeName) {
        // The id is cast to Serializable, so a non-serializable id fails here. A missing row
        // becomes an IllegalArgumentException rather than a null return.
        T result = getSession().get(persistentClass, (Serializable) id);
        if (result == null) {
            throw new IllegalArgumentException("No " + typeName + " exists with ID " + id + ".");
        }
        return result;
    }

    protected String getSecurityResourceIdForEntityIdWithoutSecurity(Class persistentClass, Object id) {
        // The simple class name is used as the HQL entity name. This relies on the entity being
        // mapped under that unqualified name.
        Query q = getSession().createQuery("select resourceId from " + persistentClass.getSimpleName()
                                           + " where id = :id");
        q.setParameter("id", id);
        // Hibernate's uniqueResult returns null when no row matches. In that case, or when the
        // column holds null, this throws NoSuchEntityException.
        String resourceId = (String) q.uniqueResult();
        if (resourceId == null) {
            throw new NoSuchEntityException(String.format("no such entity: entity=%s#%s", persistentClass.getSimpleName(),
                                                          id));
        }
        return resourceId;
    }

    protected String getNameForEntityIdWithoutSecurity(Class persistentClass, Object id) {
        // Unlike the resourceId lookup, this returns null when nothing matches instead of
        // throwing.
        Query q = getSession().createQuery("select name from " + persistentClass.getSimpleName() + " where id = :id");
        q.setParameter("id", id);
        return (String) q.uniqueResult();
    }

    protected <T extends AbstractEntity<UUID>> T getEntityForId(Class<T> persistentClass, Object id, String typeName) {
        // The entity loads first, and the read check runs afterwards. A missing id therefore fails
        // with IllegalArgumentException before security is considered.
        T result = getEntityForIdWithoutSecurity(persistentClass, id, typeName);

        // we got the entity, now check for read security
        if (result instanceof SecuredAbstractEntity) {
            SecuredAbstractEntity securedEntity = (SecuredAbstractEntity) result;
            // assertRead is only called for SecuredAbstractEntity subclasses. Other types are
            // returned without a check.
            securedEntity.assertRead();
        }

        return result;
    }

    protected <T extends AbstractEntity<UUID>> T getEntityForIdWithLock(Class<T> persistentClass, Object id,
                                                                        String typeName) {
        // LockOptions.UPGRADE takes a pessimistic row lock as the row is read. The lock is held
        // for the rest of the transaction, even if the read check below then fails.
        T result = getSession().get(persistentClass, (Serializable) id, LockOptions.UPGRADE);
        if (result == null) {
            throw new IllegalArgumentException("No " + typeName + " exists with ID " + id + ".");
        }

        checkReadSecurityIfNeeded(result);

        return result;
    }

    protected AbstractEntity getEntityForName(Class persistentClass, String name) {
        // Includes ghosted entities, so no ghostedDate filter is applied.
        return getEntityForName(persistentClass, name, true);
    }

    protected AbstractEntity getUnghostedEntityForName(Class persistentClass, String name) {
        // Only matches rows whose ghostedDate is 0.
        return getEntityForName(persistentClass, name, false);
    }

    protected boolean entityExistsWithName(Class persistentClass, String name) {
        Criteria criteria = getSession().createCriteria(persistentClass);
        criteria.add(Restrictions.eq("name", name));
        // setMaxResults(1) keeps uniqueResult from failing when several rows share a name, so any
        // non-null row means true. No security check is applied.
        criteria.setMaxResults(1);
        return criteria.uniqueResult() != null;
    }

    protected boolean entityExistsWithEndpointId(Class persistentClass, String endpointId) {
        Criteria criteria = getSession().createCriteria(persistentClass);
        criteria.add(Restrictions.eq("endpointId", endpointId));
        // Works like entityExistsWithName but matches on endpointId. It also skips security.
        criteria.setMaxResults(1);
        return criteria.uniqueResult() != null;
    }

    protected <T> List<T> getAllEntities(Class<T> persistentClass) {
        // Loads every row with no security filter.
        Criteria criteria = getSession().createCriteria(persistentClass);
        return criteria.list();
    }

    protected void fillOutListWithNulls(List<?> list, int batchSize) {
        // Pads the list up to batchSize, so a list of 3 with batch 5 gets 2 nulls. If the list is
        // already at or above batchSize, the count is zero or negative and nothing is added. The
        // list must accept null and allow additions.
        int nullsToAdd = batchSize - list.size();
        for (int i = 0; i < nullsToAdd; i++) {
            list.add(null);
        }
    }

    /**
     * Returns null when no row matches. checkReadSecurityIfNeeded accepts null, because instanceof
     * is false for it.
     */
    private AbstractEntity getEntityForName(Class persistentClass, String name, boolean includeGhosted) {
        AbstractEntity result = null;
        Criteria criteria = getSession().createCriteria(persistentClass);
        criteria.add(Restrictions.eq("name", name));
        if (!includeGhosted) {
            criteria.add(Restrictions.eq("ghostedDate", 0L));
        }
        // With duplicate names, this returns one arbitrary match instead of failing.
        criteria.setMaxResults(1);

        result = (AbstractEntity) criteria.uniqueResult();

        checkReadSecurityIfNeeded(result);
        return result;
    }

    protected <T extends Secured> Set<T> getEntitiesForSecurityResources(
        Class<T> persistentClass, List<String> securityResourceIds) {
      
        // A Set, so entities returned by more than one batch are kept once.
        Set<T> result = new HashSet<>(securityResourceIds.size());
        List<String> queue = securityResourceIds;
        
        while (!queue.isEmpty()) {
            // Splits the ids into batches of at most 500 to bound the size of the IN list. For
            // 1200 ids the batches hold 500, 500 and 200. An empty list runs no query and returns
            // an empty set.
            int split = Math.min(ServerConstants.MAX_LIST_QUERY, queue.size());
            List<String> params = queue.subList(0, split);
            // queue is a subList view of the caller's list. The caller must not structurally
            // change that list during the loop.
            queue = queue.subList(split, queue.size());

            // Each batch goes through createCriteriaQueryHelper. So for secured types, the user's
            // read filter applies, and ids the user cannot read are silently left out of the
            // result.
            CriteriaQueryHelper<T, T> helper = createCriteriaQueryHelper(persistentClass);
            helper.andWhereIn("resourceId", params);
            javax.persistence.TypedQuery<T> q = helper.createTypedQuery();
            List<T> qResult = q.getResultList();
            result.addAll(qResult);
        }

        return result;
    }

    @Deprecated
    private Criteria generateCriteriaWithAlias(Class<?> clazz, String alias) {
        Criteria result;
        // A null or empty alias creates the criteria without an alias.
        if (alias != null && !alias.isEmpty()) {
            result = getSession().createCriteria(clazz, alias);
        }
        else {
            result = getSession().createCriteria(clazz);
        }
        return result;
    }

    /**
     * Null and types that are not UDSecured pass without a check. This test uses UDSecured, while
     * getEntityForId tests for SecuredAbstractEntity.
     */
    private void checkReadSecurityIfNeeded(AbstractEntity<?> result) {
        // if the result is a UDSecured, verify that the user may read it
        if (result instanceof UDSecured) {
            UDSecured securedEntity = (UDSecured)result;
            securedEntity.assertRead();
        }
    }
  
    /**
     * Being an inner class, every getter is tied to one factory instance and uses that factory's
     * session. G is the concrete subclass type, so setters can return it for chaining.
     */
    public abstract class QueryGetter<T, G extends QueryGetter<T, G>> {
    
        private final Class<T> type;
        /**
         * Stays null until the first fetch call. Null means no fetch joins, and a set keeps
         * repeated attributes once.
         */
        private Set<String> fetches;
        private boolean lock;
        private boolean withoutSecurity;
  
        protected QueryGetter(Class<T> type) {
            this.type = Objects.requireNonNull(type);
        }
   
        protected Class<T> getType() {
            return type;
        }   
  
        @SuppressWarnings("unchecked")
        protected G fetch(String attribute) {
            Objects.requireNonNull(attribute);
            if (fetches == null) {
                fetches = new HashSet<String>();
            }
            fetches.add(attribute);
            return (G) this;
        }
  
        @SuppressWarnings("unchecked")
        public G lock(boolean lock) {
            this.lock = lock;
            return (G) this;
        }
  
        public G lock() {
            return lock(true);
        }
  
        @SuppressWarnings("unchecked")
        protected G withoutSecurity(boolean withoutSecurity) {
            this.withoutSecurity = withoutSecurity;
            return (G) this;
        }
  
        protected G withoutSecurity() {
            return withoutSecurity(true);
        }
  
        /**
         * Skipped when withoutSecurity was requested. A null result is also skipped, since
         * instanceof is false for null.
         */
        protected void checkAccess(T result) {
            if (!isWithoutSecurity() && result instanceof SecuredAbstractEntity) {
                ((SecuredAbstractEntity) result).assertRead();
            }
        }
  
        /**
         * 0 means no limit. configureMaxResults only applies positive values.
         */
        protected int getMaxResults() {
            return 0;
        }
  
        /**
         * The where clause and fetch joins are set on the criteria before it becomes a TypedQuery.
         * Locking and the row limit are then applied to that query.
         */
        protected javax.persistence.TypedQuery<T> buildQuery() {
            Session session = getSession();
            CriteriaBuilder builder = session.getCriteriaBuilder();
            CriteriaQuery<T> cq = builder.createQuery(getType());
            Root<T> root = cq.from(getType());
            cq.where(buildWhereClause(builder, root));
            configureFetching(root);
            javax.persistence.TypedQuery<T> q = session.createQuery(cq);
            configureLocking(q);
            configureMaxResults(q);
            return q;
        }
  
        protected abstract Expression<Boolean> buildWhereClause(CriteriaBuilder builder, Root<T> root);
  
        protected T uniqueResult(javax.persistence.TypedQuery<T> q) {
            return HBCompatUtil.uniqueResult(q);
        }
  
        /**
         * Runs the query first, then checks access on the single result.
         */
        protected T get() {
            javax.persistence.TypedQuery<T> q = buildQuery();
            T result = uniqueResult(q);
            checkAccess(result);
            return result;
        }
  
        private void configureLocking(javax.persistence.TypedQuery<T> q) {
            if (isLock()) {
                q.setLockMode(LockModeType.PESSIMISTIC_WRITE);
            }
        }
  
        private void configureFetching(Root<T> root) {
            Set<String> fetches = getFetches();
            // Attributes are passed to root.fetch by name. A name that is not an attribute of the
            // entity fails when the query is built.
            if (fetches != null && isSafeToFetch()) {
                fetches.forEach(root::fetch);
            }
        }
  
        private void configureMaxResults(javax.persistence.TypedQuery<T> q) {
            int maxResults = getMaxResults();
            if (maxResults > 0) {
                q.setMaxResults(maxResults);
            }
        }
  
        boolean isWithoutSecurity() {
            return withoutSecurity;
        }
  
        boolean isLock() {
            return lock;
        }
  
        Set<String> getFetches() {
            return fetches;
        }
  
        // Fetches are skipped when locking on Derby.
        private boolean isSafeToFetch() {
            return !isLock() || !new DatabaseUtil().isUsingDerby();
        }

    }

    /**
     * Makes get and withoutSecurity public for callers outside the hierarchy. It also limits the
     * query to one row.
     */
    public abstract class SingleResultQueryGetter<T, G extends SingleResultQueryGetter<T, G>> extends QueryGetter<T, G> {
  
      protected SingleResultQueryGetter(Class<T> type) {
              super(type);
          }
  
          @Override
          public G withoutSecurity(boolean withoutSecurity) {
              return super.withoutSecurity(withoutSecurity);
          }
  
          @Override
          public G withoutSecurity() {
              return super.withoutSecurity();
          }
  
          @Override
          public T get() {
              return super.get();
          }
  
          @Override
          protected int getMaxResults() {
              return 1;
          }

    }

    public abstract class ByIdGetter<T, G extends ByIdGetter<T, G>> extends SingleResultQueryGetter<T, G> {
  
        /**
         * Required at construction, so a null id fails immediately rather than at query time.
         */
        private final UUID id;
        private boolean nullIfNotFound;
  
        protected ByIdGetter(Class<T> type, UUID id) {
            super(type);
            this.id = Objects.requireNonNull(id);
        }
  
        @SuppressWarnings("unchecked")
        public G nullIfNotFound(boolean nullWhenNotFound) {
            nullIfNotFound = nullWhenNotFound;
            return (G) this;
        }
  
        public G nullIfNotFound() {
            return nullIfNotFound(true);
        }
  
        @Override
        public T get() {
            // With no fetch joins requested, this loads through session.get, which can use the
            // session's cache. A pessimistic write lock is used when lock was set. Otherwise it
            // falls back to the criteria query.
            Set<String> fetches = getFetches();
            if (fetches == null || fetches.isEmpty()) {
                Session session = getSession();
                T result;
                if (!isLock()) {
                    result = session.get(getType(), getId());
                } else {
                    result = session.get(getType(), getId(), LockMode.PESSIMISTIC_WRITE);
                }
                // The not-found check runs before the access check, so with nullIfNotFound a
                // missing row returns null without any security check.
                checkNoResult(result);
                checkAccess(result);
                return result;
            }
            return super.get();
        }
  
        @Override
        protected Expression<Boolean> buildWhereClause(CriteriaBuilder builder, Root<T> root) {
            EntityType<T> model = root.getModel();
            // Looks up the entity's id attribute with UUID as its declared type. This fails for
            // entities whose id has another type.
            SingularAttribute<? super T, UUID> idattr = model.getId(UUID.class);
            return builder.equal(root.get(idattr), getId());
        }
  
        @Override
        protected T uniqueResult(javax.persistence.TypedQuery<T> q) {
            // Puts the not-found rule on the query path as well, so both paths of get() throw, or
            // return null, the same way.
            T result = super.uniqueResult(q);
            checkNoResult(result);
            return result;
        }
  
        @Override
        protected int getMaxResults() {
            return 0;
        }
  
        protected UUID getId() {
            return id;
        }
  
        boolean isNullIfNotFound() {
            return nullIfNotFound;
        }
  
        /**
         * Throws IllegalArgumentException, naming the simple type name and the id, unless
         * nullIfNotFound is set.
         */
        private void checkNoResult(T result) {
            if (result == null && !isNullIfNotFound()) {
                throw new IllegalArgumentException("No " + getType().getSimpleName() + " exists with ID " + getId() + ".");
            }
        }

    } 
       
}
