/*
 * Wraps a JPA criteria query with one root, built through a Hibernate Session, and collects where
 * predicates, ordering and paging before the query runs. create builds the criteria builder, the
 * query and the root. Callers then add filters through addWherePredicate or its shortcuts, which
 * all feed one conjunction installed as the query's where clause. createTypedQuery turns the
 * criteria into a TypedQuery and applies any first or max result limits, and list and uniqueResult
 * run it. Filters and ordering change the shared CriteriaQuery in place, so each helper serves one
 * query.
 */
package com.torrotix.ds.persistence.database;

import com.torrotix.ds.persistence.HBCompatUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.hibernate.Session;

/**
 * This class consolidates the ugliness of criteria into one class.  It supports
 * filtering, limiting and ordering a query and can be extended.  It is intended
 * to be used once, building the criteria and then running the query.
 */
public class CriteriaQueryHelper<T,R> {
  
  /**
   * Creates a {@link CriteriaQueryHelper} object with a new {@link CriteriaQuery} with its select clause set to
   * the given {@code T} result type, and its from clause set to the {@code R} query root type.
   * <p>
   * An example using the model Department entity:
   * 
   * <pre>
   *   CriteriaQueryHelper{@literal <Department, Department>} helper = CriteriaQueryHelper.<code>create</code>(
   *         FactoryLookup.getTxManagerReference().getSession(), Department.class, Department.class);
   * </pre>
   * 
   * @param session           The Hibernate session to use
   * @param resultType        The result type of the query
   * @param queryRootType     The type for query root (the "from" clause)
   * @return A criteria query helper with a new criteria query for the given query result and root types
   */
  public static <T,R> CriteriaQueryHelper<T,R> create(Session session, Class<T> resultType, Class<R> queryRootType) {
    // The root is registered at creation, so every rootAttr path resolves against the R entity.
    CriteriaBuilder criteriaBuilder = session.getCriteriaBuilder();
    CriteriaQuery<T> criteriaQuery = criteriaBuilder.createQuery(resultType);
    Root<R> root = criteriaQuery.from(queryRootType);
    return new CriteriaQueryHelper<>(session, criteriaBuilder, criteriaQuery, root);
  }

  private final Session session;
  private final CriteriaBuilder criteriaBuilder;
  private final CriteriaQuery<T> criteriaQuery;
  private final Root<R> root;

  /**
   * The conjunction aka the "and where" clause root.  Use
   * {@link #addWherePredicate(javax.persistence.criteria.Predicate)}
   * to append to the where clause when necessary.
   */
  private Predicate whereConjunction;

  /**
   * Both limits stay null until set, and a null limit leaves the TypedQuery's own setting
   * unchanged.
   */
  private Integer maxResults;
  private Integer firstResult;

  /**
   * Every argument must be non-null.
   */
  CriteriaQueryHelper(Session session, CriteriaBuilder criteriaBuilder, CriteriaQuery<T> criteriaQuery,
      Root<R> root) {
    this.session = session;
    Objects.requireNonNull(session);
    this.criteriaBuilder = criteriaBuilder;
    Objects.requireNonNull(criteriaBuilder);
    this.criteriaQuery = criteriaQuery;
    Objects.requireNonNull(criteriaQuery);
    this.root = root;
    Objects.requireNonNull(root);
  }

  /**
   * Adds the provided predicate to the where expression.  The where expression is
   * created on demand when the first predicate is added.  The where clause
   * is represented as a conjunction where all added predicates are "and'd"
   * on the where clause.
   *
   * @param predicate A filter predicate to be added
   */
  public void addWherePredicate(Predicate predicate) {
    // A restriction set before the first call, for example through getCriteriaQuery().where(...),
    // makes this throw rather than be overwritten.
    Predicate restriction = criteriaQuery.getRestriction();
    if (whereConjunction == null) {
      if (restriction != null) {
        throw new IllegalStateException("where clause already set");
      }
      // An empty conjunction matches every row, so installing it early changes no results until
      // predicates are added.
      whereConjunction = criteriaBuilder.conjunction();
      criteriaQuery.where(whereConjunction);
      restriction = criteriaQuery.getRestriction();
    }

    // This is an identity check. If where was called on the query after the conjunction was
    // installed, appending to the conjunction would no longer affect the query, so the call is
    // rejected.
    if (restriction != whereConjunction) {
      throw new IllegalStateException("where clause changed outside helper");
    }

    // The predicate is appended to the live expression list of the conjunction already set on the
    // query, so no further where call is needed.
    whereConjunction.getExpressions().add(predicate);
  }

  /**
   * Adds an equality predicate to the criteria query's where conjunction
   * (the "and where" clause).
   *
   * @param expression The expression to check for equality
   * @param value The value to compare for equality
   * @see #addWherePredicate(Predicate)
   */
  public void andWhereEqual(Expression<?> expression, Object value) {
    addWherePredicate(equal(expression, value));
  }

  /**
   * Adds an equality predicate to the criteria query's where conjunction
   * (the "and where" clause) that compares {@code rootAttribute} to the specified {@code value}.
   *
   * @param rootAttribute The root attribute name to check for equality
   * @param value The value to compare for equality
   * @see #addWherePredicate(Predicate)
   */
  public void andWhereEqual(String rootAttribute, Object value) {
    andWhereEqual(rootAttr(rootAttribute), value);
  }

  /**
   * Adds an include predicate to the criteria query's where conjunction
   * (the "and where" clause).
   *
   * @param rootAttribute the attribute to match values against
   * @param values a collection of values to match
   * @see #addWherePredicate(Predicate)
   */
  public void andWhereIn(String rootAttribute, Collection<?> values) {
    // Builds an IN predicate; for example, the values [1, 2] match rows whose attribute is 1 or 2.
    addWherePredicate(rootAttr(rootAttribute).in(values));
  }
  
  /**
   * Adds an include predicate to the criteria query's where conjunction
   * (the "and where" clause).
   *
   * @param rootAttribute the attribute to match values against
   * @param values an array of values to match
   * @see #addWherePredicate(Predicate)
   */
  public void andWhereIn(String rootAttribute, Object... values) {
    // Arrays.asList wraps the varargs array as a list view, which then serves as the value list.
    andWhereIn(rootAttribute, Arrays.asList(values));
  }

  public void orderByAsc(Expression<?> expression) {
    // CriteriaQuery.orderBy replaces any earlier ordering, so calling several order methods keeps
    // only the last one instead of adding sort keys.
    getCriteriaQuery().orderBy(getCriteriaBuilder().asc(expression));
  }

  public void orderByDesc(Expression<?> expression) {
    getCriteriaQuery().orderBy(getCriteriaBuilder().desc(expression));
  }

  public void orderByAsc(String rootAttribute) {
    orderByAsc(rootAttr(rootAttribute));
  }

  public void orderByDesc(String rootAttribute) {
    orderByDesc(rootAttr(rootAttribute));
  }

  /**
   * Sorts query results alphabetically, ignoring the case of any {@link String} values.
   * <p>
   * This method will use the DB to perform this sorting.
   * @param rootAttribute A root attribute to sort against 
   */
  public void orderByAscIgnoreCase(String rootAttribute) {
    // Rows are sorted on lower(attribute), so 'Banana' and 'apple' are compared as 'banana' and
    // 'apple', and apple comes first.
    orderByAsc(getCriteriaBuilder().lower(rootAttr(rootAttribute)));
  }

  /**
   * Sorts query results reverse alphabetically, ignoring the case of any {@link String} values.
   * <p>
   * This method will use the DB to perform this sorting.
   * @param rootAttribute A root attribute to sort against 
   */
  public void orderByDescIgnoreCase(String rootAttribute) {
    orderByDesc(getCriteriaBuilder().lower(rootAttr(rootAttribute)));
  }

  /**
   * Set the maximum number of values that will be retrieved by this query.
   *
   * @param maxResults the most values that will be returned
   * @see javax.persistence.TypedQuery#setMaxResults(int)
   */
  public void setMaxResults(int maxResults) {
    this.maxResults = maxResults;
  }

  /**
   * Set the offset that the returned values will start as.
   *
   * @param firstResult the index that retrieved values start at
   * @see javax.persistence.TypedQuery#setFirstResult(int)
   */
  public void setFirstResult(int firstResult) {
    this.firstResult = firstResult;
  }

  public CriteriaBuilder getCriteriaBuilder() {
    return criteriaBuilder;
  }

  public CriteriaQuery<T> getCriteriaQuery() {
    return criteriaQuery;
  }

  public Root<R> getRoot() {
    return root;
  }

  /**
   * The caller's context chooses V, which is not checked against the attribute's mapped type.
   */
  public <V> Path<V> rootAttr(String rootAttribute) {
    return getRoot().get(rootAttribute);
  }

  public Predicate equal(Expression<?> expression, Object value) {
    return getCriteriaBuilder().equal(expression, value);
  }

  public Predicate equal(String rootAttribute, Object value) {
    return equal(rootAttr(rootAttribute), value);
  }

  /**
   * Create a TypedQuery instance from the helper criteria and result limits.
   */
  public TypedQuery<T> createTypedQuery() {
    // Each call creates a new TypedQuery from the current criteria and limits, so filters or
    // limits added later appear in the next query created.
    return applyResultLimits(getSession().createQuery(getCriteriaQuery()));
  }

  /**
   * Executes the criteria query for a list result.
   */
  public List<T> list() {
    return createTypedQuery().getResultList();
  }

  /**
   * Executes the criteria query for a single value result. If no results were returned, this method returns
   * {@code null}.
   * 
   * @throws javax.persistence.NonUniqueResultException If multiple results were returned
   */
  public T uniqueResult() {
    // The result list is fetched in full and then counted. If setMaxResults(1) was used, a second
    // match is never fetched, so no NonUniqueResultException is raised.
    return HBCompatUtil.uniqueResult(createTypedQuery());
  }

  protected Session getSession() {
    return session;
  }
  
  /**
   * This method should be called by all implementing subclasses of {@link CriteriaQueryHelper} before they return a
   * TypedQuery.
   * <p>
   * A subclass should configure itself, then call this method with the TypedQuery it created, and
   * return the result.
   * 
   * @param q the TypedQuery to which to apply the result limits.
   * @return if one has been set on the calling instance, a {@code q} with the result limits applied, otherwise
   *         {@code q} is returned unaltered.
   */
  protected TypedQuery<T> applyResultLimits(TypedQuery<T> q) {
    // For example, firstResult 20 and maxResults 10 return rows 21 to 30 of the ordered result.
    if (firstResult != null) {
      q.setFirstResult(firstResult);
    }
    if (maxResults != null) {
      q.setMaxResults(maxResults);
    }
    return q;
  }

}
