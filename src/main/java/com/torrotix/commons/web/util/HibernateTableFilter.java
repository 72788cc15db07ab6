/*
 * Turns the paging, filter and sort settings held by the TableFilter base into Hibernate Criteria
 * queries over one entity class, and wraps the selected page of entities in a QueryResult.
 * getResult(Criteria) runs a row-count projection and then reuses the same criteria to fetch one
 * page with first-result and max-results limits. getResultWithJoins instead projects distinct ids,
 * pages them in memory, and then loads the entities by id in chunks of at most 1000 through
 * executeMainQuery. makeAlias turns dotted property paths into criteria aliases and records each
 * alias in a list owned by the caller. The filter and order steps share that list, so an alias is
 * created only once on a criteria. makeRestriction maps each filter type to a Criterion, and
 * resolveValue uses Hibernate class metadata to turn string values into enum constants or UUIDs.
 */
package com.torrotix.commons.web.util;

import com.google.common.collect.Lists;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.ds.persistence.database.DatabaseUtil;
import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.persistence.hibernate.TxManagerReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.sql.JoinType;
import org.hibernate.type.CollectionType;
import org.hibernate.type.Type;

public class HibernateTableFilter<T> extends TableFilter {
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    
    /*
     * Member variables
     */
    private final TxManagerReference txman = UDTxManagerReference.INSTANCE;
    /**
     * Entity class that createCriteria queries by default; lookupPropertyClass always starts its
     * metadata walk from this field, even when a subclass overrides getFilterClass.
     */
    private final Class<?> clazz;
    /**
     * Created lazily by addFetchSpec, so null means no fetch modes were added; only
     * getResult(Criteria) applies these specs.
     */
    private List<FetchSpec> fetchSpecifications;


    public HibernateTableFilter(HttpServletRequest request, Class<?> clazz) {
        super(request);

        this.clazz = clazz;
    }

    public HibernateTableFilter(UriInfo uriInfo, HttpServletRequest request, Class<?> clazz) {
        this(uriInfo, request, clazz, Integer.MAX_VALUE);
    }

    public HibernateTableFilter(UriInfo uriInfo, HttpServletRequest request, Class<?> clazz, int maxPageSize) {
         super(uriInfo, request, maxPageSize);

        // The base constructor runs first, so a non-empty "name" query parameter adds a LIKE
        // filter after whatever filters the base class parsed; an absent or empty parameter adds
        // nothing.
        String nameQueryParam = uriInfo.getQueryParameters().getFirst("name");
        if (!StringUtil.isEmpty(nameQueryParam)) {
            this.addFilter("name", QueryFilter.FilterType.LIKE, nameQueryParam);
        }

         this.clazz = clazz;
    }
    
    
    public HibernateTableFilter(TableFilter filter, Class<?> clazz) {
        super(filter);
        this.clazz = clazz;
    }
    
    
    protected Class<?> getFilterClass() {
        return this.clazz;
    }


    /**
     * Creates a criteria object for the filter class. The user can then add criteria to 
     * filter results further. To apply the filters to the search the user should call 
     * filter.getResult(criteria).
     */
    @Deprecated
    public Criteria createCriteria() {
        // Each call builds a new criteria on the session current at that moment, rooted at
        // getFilterClass(), so a subclass override of that method changes the queried entity.
        return getSession().createCriteria(getFilterClass());
    }

    public QueryResult<T> getResult() {
        // Runs the count-then-page path of getResult(Criteria) on a fresh criteria with no extra
        // restrictions.
        return getResult(createCriteria());
    }

    /**
     * Create a criteria query with joins.  Note that joins specifically are accomplished with a 
     * two part approach.  First the IDs of the primary results are looked up and then those results
     * are restricted to those IDs.  This can be done in batches if necessary for large numbers of 
     * IDs.
     * @param criteria a starting point criteria to filter and order.
     * @param defaultAliases the aliases already defined in the criteria.
     * @param extraJoins the fields that need to be added to the alias.
     * @return a query result object containing appropriate records.
     */
    @SuppressWarnings("unchecked")
    public QueryResult<T> getResultWithJoins(Criteria criteria, List<String> defaultAliases, 
        List<AliasDef> extraJoins) {
        QueryResult<T> result = new QueryResult<>(this);

        // Copying into a new list keeps the caller's defaultAliases unchanged while addFilters and
        // addOrder record their new aliases.
        List<String> aliases = new ArrayList<>();
        if (defaultAliases != null) {
            aliases.addAll(defaultAliases);
        }

        // This is the caller's own criteria object, not a copy, so the filters, order and
        // projections added below change it.
        Criteria idsCriteria = criteria;

        this.addFilters(aliases, idsCriteria);
        this.addOrder(aliases, idsCriteria);

        int start = this.getStartRecord();
        int size = this.getRowsPerPage();
        // Exclusive end index of the page. If start + size overflows, it wraps to a negative
        // number below size: start 10 with size Integer.MAX_VALUE gives Integer.MIN_VALUE + 9,
        // which the check below clamps to Integer.MAX_VALUE.
        int endPlusOne = start + size;

        if (endPlusOne < size) {
            endPlusOne = Integer.MAX_VALUE;
        }

        //Get the ids that we will need
        List<Object> ids;
        if (this.getOrderField() == null) {
            // if no order is specified, just take the distinct ids
            //Get the IDs
            idsCriteria.setProjection(Projections.distinct(Projections.id()));
            ids = idsCriteria.list();
            // The total is the full distinct-id count taken before paging. The subList bounds are
            // clamped to the list size: with 25 ids, start 20 and size 10 the page is ids 20 to
            // 24, and a start past the end gives an empty page.
            result.setTotalRecords(ids.size());

            //Trim
            ids = ids.subList(Math.min(start, ids.size()), Math.min(ids.size(),  endPlusOne));
        }
        else {
            // Added after the order-field ordering from addOrder, so id ascending acts as a
            // tiebreaker among rows with equal order values.
            idsCriteria.addOrder(Order.asc("id"));
            // The order property is selected together with the id, so each returned row is an {id,
            // orderValue} pair and one id can appear in several rows.
            idsCriteria.setProjection(Projections.distinct(
                Projections.projectionList()
                    .add(Projections.id())
                    .add(Projections.property(this.getOrderField()))
                ));
            List<Object[]> results = idsCriteria.list();

            //Reduce down to the ids we want
            ids = new ArrayList<>(Math.min(size, results.size())); 
            Iterator<Object[]> it = results.iterator();
            Object previousId = null;
 
            // count is the number of id groups seen so far, and i is the raw row index; a new
            // group starts on the first row and whenever the id differs from the previous row's
            // id.
            int count = 0;
            int i = 0;
            while (it.hasNext()) {
                Object[] row = it.next();
                Object currentId = row[0];

                // Trace with row ids [1,1,2,3,3], start 1 and size 1: id 1 is group 0 and is
                // skipped; id 2 is group 1 and is kept; id 3 is group 2 and is skipped. The total
                // becomes 3 and the page holds [2].
                if (i == 0) {
                    //First element in list
                    if (count >= start && count < endPlusOne) {
                        ids.add(currentId);
                    }
                    count++;
                }
                else if (!currentId.equals(previousId)) {
                    if (count >= start && count < endPlusOne) {
                        ids.add(currentId);
                    }
                    count++;
                }
                previousId = currentId;
                i++;
            }
            result.setTotalRecords(count);
        }

        // With no matching records, or no ids on the requested page, the main query is skipped
        // and an empty list is returned.
        if (result.getTotalRecords() == 0 || ids.isEmpty()) {
            result.setResults(Collections.emptyList());
            return result;
        }

        // Up to 1000 ids go into one IN query. Larger lists are split by Lists.partition into
        // consecutive sublists, for example 2500 ids into 1000, 1000 and 500. The results are
        // appended in chunk order, and each chunk is ordered separately by executeMainQuery.
        if (ids.size() <= 1000) {
            List<T> results = executeMainQuery(extraJoins, aliases, ids);
            result.setResults(results);
        }
        else {
            // There may be too many ids to do in a single query.  We will need to 
            // break the query up into chunks of 1000
            List<List<Object>> idPages = Lists.partition(ids, 1000);
            List<T> resultAccum = new ArrayList<>(ids.size());
            for (List<Object> idPage : idPages) {
                List<T> partialResult = executeMainQuery(extraJoins, aliases, idPage);
                resultAccum.addAll(partialResult);
            }
            result.setResults(resultAccum);
        }

        return result;
    }

    /**
     * Load the distinct entities with the given ids, adding the extra joins and the order.
     * @param extraJoins the fields that need to be added to the alias.
     * @param aliases the aliases already made.
     * @param ids the ids of the entities to load.
     * @return the loaded entities.
     */
    @SuppressWarnings("unchecked")
    protected List<T> executeMainQuery(List<AliasDef> extraJoins, List<String> aliases, List<Object> ids) {
        // A fresh criteria is used here, so the filters from the id query are not reapplied; the
        // id restriction below alone picks the rows.
        Criteria mainCriteria = createCriteria();
        // Collapses the repeated root rows that joined collections produce into one entity each;
        // this is done in memory on the returned list.
        mainCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        // A join is created as a left outer join only if its alias is not already in aliases. This
        // list comes from the caller, and any alias made here is added to it.
        for (AliasDef join : extraJoins) {
            makeAlias(aliases, join, mainCriteria);
        }

        // the order aliases are made against a fresh list
        aliases = new ArrayList<>();
        addOrder(aliases, mainCriteria);
        mainCriteria.add(Restrictions.in("id", ids));
        return mainCriteria.list();
    }

    /**
     * Turn a property path into a criteria alias. This may require multiple non-unique aliases 
     * because Hibernate doesn't combine similar wildcard paths in one path:
     * 
     * <pre>
     * {@code addAlias("incoming.buildLifecycle", "first"); } // alias: incoming.buildLifecycle -> first
     * {@code addAlias("incoming.changeSets", "second"); }    // alias: incoming -> first
     * </pre>
     * 
     * The problem is that incoming was already aliased as 'first'.
     * 
     * @param aliases - names of previously made aliases 
     * @param path - a possibly nested path
     * @param criteria - the criteria to write the aliases to
     * @return the aliased version of the provided path
     */
    protected String makeAlias(List<String> aliases, String path, Criteria criteria, int joinType) {
        // Converts the legacy int join-type constant with JoinType.parse and delegates to the
        // JoinType overload.
        return makeAlias(aliases, path, criteria, JoinType.parse(joinType));
    }

    /**
     * Turn a property path into a criteria alias. This may require multiple non-unique aliases 
     * because Hibernate doesn't combine similar wildcard paths in one path:
     * 
     * <pre>
     * {@code addAlias("incoming.buildLifecycle", "first"); } // alias: incoming.buildLifecycle -> first
     * {@code addAlias("incoming.changeSets", "second"); }    // alias: incoming -> first
     * </pre>
     * 
     * The problem is that incoming was already aliased as 'first'.
     * 
     * @param aliases - names of previously made aliases 
     * @param path - a possibly nested path
     * @param criteria - the criteria to write the aliases to
     * @return the aliased version of the provided path
     */
    protected String makeAlias(List<String> aliases, String path, Criteria criteria, JoinType joinType) {
        // The dot is escaped because String.split takes a regular expression.
        String[] segments = path.split("\\.");
        // A path with a single segment is a property of the root entity, so it needs no alias and
        // is returned unchanged.
        if (segments.length <= 1)  {
            return path;
        }
        
        // The first segment is aliased under its own name. An alias is created with the join type
        // given on its first creation only; later calls reuse it whatever join type they pass.
        String cur = segments[0];
        if (!aliases.contains(cur))  {
            criteria.createAlias(cur, cur, joinType);
            aliases.add(cur);
        }
        
        // Each intermediate alias is the previous alias with the next segment appended and no
        // separator. "a.b.c.d" creates alias a, alias ab for path a.b, and alias abc for path
        // ab.c, and returns "abc.d". Paths that share a prefix therefore reuse the same aliases.
        for (int i = 1; i < segments.length - 1; i++) {
            String shortPath = cur + "." + segments[i];
            String alias = cur + segments[i];
            if (!aliases.contains(alias))  {
                criteria.createAlias(shortPath, alias, joinType);
                aliases.add(alias);
            }
            cur = alias;
        }
        
        return cur + "." + segments[segments.length - 1];
    }
    
    /**
     * Convenience aliasing method for handling fields safely.
     * @param aliases the list of already used aliases.
     * @param aliasDef the field to add if it isn't a duplicate.
     * @param criteria the criteria to add to.
     */
    protected void makeAlias(List<String> aliases, AliasDef aliasDef, Criteria criteria) {
        // Duplicates are detected by alias name only; a second AliasDef with the same alias and a
        // different propertyPath is silently skipped. These joins are always left outer joins.
        if (!aliases.contains(aliasDef.alias)) {
            criteria.createAlias(aliasDef.propertyPath, aliasDef.alias, JoinType.LEFT_OUTER_JOIN); 
            aliases.add(aliasDef.alias);
        }
    }
    
    /**
     * Wrapper class for the fields.
     * 
     */
    public static class AliasDef {
        /**
         * Dotted association path passed to Criteria.createAlias.
         */
        public String propertyPath;
        /**
         * Alias name; it is also the key makeAlias uses to detect duplicates.
         */
        public String alias;
        
        public AliasDef(String propertyPath, String alias) {
            this.propertyPath = propertyPath;
            this.alias = alias;
        }
    }
    
    protected void addFilters(List<String> aliases, Criteria criteria) {
        // The default is a left outer join, so rows whose joined association is missing are not
        // dropped by the join itself.
        addFilters(aliases, criteria, JoinType.LEFT_OUTER_JOIN);
    }
    
    protected void addFilters(List<String> aliases, Criteria criteria, int joinType) {
        addFilters(aliases, criteria, JoinType.parse(joinType));
    }
    
    protected void addFilters(List<String> aliases, Criteria criteria, JoinType joinType) {
        // Each filter is added as a separate restriction, so all filters must match. The shared
        // aliases list makes filters on the same path prefix reuse one join.
        for (QueryFilter.Filter filter : this.getFilters()) {
            String aliasedName = makeAlias(aliases, filter.getFieldName(), criteria, joinType);
            criteria.add(makeRestriction(filter, aliasedName));
        }
    }
    
    protected Criterion makeRestriction(QueryFilter.Filter filter, String aliasedName) {
        String filterName = filter.getFieldName();
        QueryFilter.FilterType filterType = filter.getFilterType();
        // Looks up the declared class name for the field through the base class; the raw values
        // are then converted for that class before the criterion is built.
        String filterClass = getFilterClass(filterName);
        List<Object> values = getConvertedFilterValues(filterName, filter.getValues(),
                filterClass);

        return makeRestriction(filterName, filterType, filterClass, aliasedName, values);
    }
    
    /**
     * @param filterName -- the unaliased filter name
     * @param filterType -- the filter type
     * @param filterClass -- the filter class
     * @param aliasedName -- the aliased filter name
     * @param values -- the filter values
     * @return the criterion that implements this filter
     */
    protected Criterion makeRestriction(String filterName, QueryFilter.FilterType filterType,
            String filterClass, String aliasedName, List<Object> values) {
        // This is where filter types are applied
        if (filterType == QueryFilter.FilterType.EQUALS) {
            // Single-value filter types read only values.get(0), so any extra values are ignored
            // and an empty list throws IndexOutOfBoundsException.
            return Restrictions.eq(aliasedName, values.get(0));
        }
        if (filterType == QueryFilter.FilterType.EQUALS_OR_NULL) {
            // Matches rows where the field equals the value or is null.
            return Restrictions.or(Restrictions.eq(aliasedName, values.get(0)),
                    Restrictions.isNull(aliasedName));
        }
        else if (filterType == QueryFilter.FilterType.NOT_EQUALS) {
            return Restrictions.ne(aliasedName, values.get(0));
        }
        else if (filterType == QueryFilter.FilterType.LIKE) {
            //The underlying string will contain a '*' character. Restrctions need a '%' 
            //character instead.
            Object rawFilterString = values.get(0);
            if (rawFilterString instanceof String == false) {
                throw new IllegalArgumentException("A non-string value was given to a like filter.");
            }
            // Passes '*' as the wildcard character with MatchMode.ANYWHERE, so "ab*" can match
            // anywhere in the field.
            return createLikeRestriction((String)rawFilterString, aliasedName);
        }
        else if (filterType == QueryFilter.FilterType.GREATER_THAN) {
            return Restrictions.gt(aliasedName, values.get(0));
        }
        else if (filterType == QueryFilter.FilterType.GREATER_OR_EQUAL) {
            return Restrictions.ge(aliasedName, values.get(0));
        }
        else if (filterType == QueryFilter.FilterType.LESS_THAN) {
            return Restrictions.lt(aliasedName, values.get(0));
        }
        else if (filterType == QueryFilter.FilterType.LESS_OR_EQUAL) {
            return Restrictions.le(aliasedName, values.get(0));
        }
        else if (filterType == QueryFilter.FilterType.IN) {
            // IN is the only type here that uses the whole value list.
            return Restrictions.in(aliasedName, values);
        }
        else if (filterType == QueryFilter.FilterType.NULL) {
            return Restrictions.isNull(aliasedName);
        }
        else if (filterType == QueryFilter.FilterType.NOT_NULL) {
            return Restrictions.isNotNull(aliasedName);
        }
        else if (filterType == QueryFilter.FilterType.RANGE) {
            // RANGE reads two values and swaps them when they are reversed, so between always gets
            // low then high, and SQL BETWEEN includes both ends. For example "20" and "5" with no
            // declared class become 5 to 20.
            if ("String".equals(filterClass)) {
                String lo = (String)values.get(0);
                String hi = (String)values.get(1);
                // Strings are compared lexicographically, so "b" and "a" are swapped to "a" to
                // "b".
                if (lo.compareTo(hi) > 0) {
                    String temp = hi;
                    hi = lo;
                    lo = temp;
                }
                return Restrictions.between(aliasedName, lo, hi);
            }
            else if ("Long".equals(filterClass)) {
                Long lo = (Long) values.get(0);
                Long hi = (Long) values.get(1);
                if (hi < lo) {
                    Long temp = hi;
                    hi = lo;
                    lo = temp;
                }
                return Restrictions.between(aliasedName, lo, hi);
            }
            // Values passed as strings are parsed as longs
            else if (filterClass == null) {
                Long lo = Long.valueOf((String)values.get(0));
                Long hi = Long.valueOf((String)values.get(1));
                if (hi < lo) {
                    Long temp = hi;
                    hi = lo;
                    lo = temp;
                }
                return Restrictions.between(aliasedName, lo, hi);
            }
            else {
                throw new IllegalArgumentException(
                        "Range filter not supported for data of class: " + filterClass);
            }
        }
        else {
            // This is a programming error
            throw new IllegalArgumentException(
                    "Unrecognized filter type");        
        }
    }

    protected void addOrder(List<String> aliases, Criteria criteria) {
        // Defaults to a left outer join and a case-sensitive order.
        addOrder(aliases, criteria, JoinType.LEFT_OUTER_JOIN, false);
    }

    protected void addOrder(List<String> aliases, Criteria criteria, int joinType,
            boolean ignoreCase) {
        addOrder(aliases, criteria, JoinType.parse(joinType), ignoreCase);
    }
    
    protected void addOrder(List<String> aliases, Criteria criteria, JoinType joinType,
            boolean ignoreCase) {
        // With no order field set, the criteria is left without an order.
        if (this.getOrderField() != null) {
            String aliasedName = makeAlias(aliases, getOrderField(), criteria, joinType);
            addOrder(criteria, ignoreCase, aliasedName);
        }
    }

    protected void addOrder(Criteria criteria, boolean ignoreCase, String aliasedName) {
        Order order = null;
        if (this.isDescending()) {
            order = Order.desc(aliasedName);
        }
        else {
            order = Order.asc(aliasedName);
        }
        if (ignoreCase) {
            // Order.ignoreCase changes this Order object in place, so its return value is not
            // needed.
            order.ignoreCase();
        }
        criteria.addOrder(order);
    }

    /**
     * Somebody else created the criteria. Now we add aliases and then add filters and order. 
     * Each restriction gets its own alias, as well as each segment of an order field.
     * 
     * @param criteria made by somebody else
     * @return a query result
     */
    public QueryResult<T> getResult(Criteria criteria) {
        QueryResult<T> result = new QueryResult<>(this);
        
        List<String> aliases = new ArrayList<>();
        try {
            // In this path the filters use inner joins, so rows without the joined association are
            // excluded. A bad filter value returns an empty list without setting the total
            // records.
            this.addFilters(aliases, criteria, JoinType.INNER_JOIN);
        }
        catch (IllegalArgumentException | TableFilterException e) {
            // In this case we have failed gracefully and will return an empty list.
            log.debug("Illegal filter value. Returning empty result set. " + e.getMessage());
            result.setResults(Collections.emptyList());
            return result;
        }
        
        String oField = this.getOrderField();
        String orderAliasedName = null;
        if (oField != null) {
            // The order path's alias is created before counting. Because it is an inner join, rows
            // that lack the ordered association are left out of both the count and the page.
            orderAliasedName = makeAlias(aliases, oField, criteria, JoinType.INNER_JOIN);
        }

        //Count the rows (this does the filters)
        criteria.setProjection(Projections.rowCount());
        long rowCount = (Long) criteria.uniqueResult();

        result.setTotalRecords(rowCount);

        //Order the rows so that we can restrict the number selected. 
        //This assumes that it is safe to mutate criteria.
        if (oField != null) {
            // Ordering by the order field here is always case-insensitive, unlike the default
            // addOrder used by getResultWithJoins.
            this.addOrder(criteria, true, orderAliasedName);
        }
        // If we've got an order column and it is not the id column, we want a
        // secondary sort on id. If no order column specified then just sort on id
        if (StringUtils.isEmpty(oField) || !"id".equals(oField)) {
            criteria.addOrder(org.hibernate.criterion.Order.desc("id"));
        }
        
        // On to the main query.
        criteria.setProjection(null);
        criteria.setResultTransformer(CriteriaSpecification.ROOT_ENTITY);
        // Fetch specs are applied only after the count has run.
        addFetchSpecs(criteria);

        // Finally time to actually do the main query
        int rowsPerPage = this.getRowsPerPage();
        // Integer.MAX_VALUE means no paging. Otherwise, page 3 with 25 rows per page starts at row
        // (3 - 1) * 25 = 50.
        if (rowsPerPage != Integer.MAX_VALUE) {
            criteria.setFirstResult((getPageNumber() - 1) * rowsPerPage);
            criteria.setMaxResults(rowsPerPage);
        }
        
        @SuppressWarnings("unchecked")
        List<T> results = criteria.list();
        result.setResults(results);
        return result;
    }

    /**
     * Specs are applied in the order they were added; a null path or mode fails at once in the
     * FetchSpec constructor.
     */
    public void addFetchSpec(String associationPath, FetchMode mode) {
        final FetchSpec spec = new FetchSpec(associationPath, mode);
        if (fetchSpecifications == null) {
            fetchSpecifications = new ArrayList<>();
        }
        fetchSpecifications.add(spec);
    }

    /**
     * Call each added spec's {@link FetchSpec#addTo(Criteria)} method.
     * 
     * @see #addFetchSpec(String, FetchMode)
     * @param criteria
     *            The criteria to modify
     */
    protected void addFetchSpecs(Criteria criteria) {
        // Nothing is applied if addFetchSpec was never called.
        if (fetchSpecifications != null) {
            for (FetchSpec spec : fetchSpecifications) {
                spec.addTo(criteria);
            }
        }
    }

    /**
     * Holds one association path and fetch mode until getResult(Criteria) applies them.
     */
    static class FetchSpec {
        private final String associationPath;
        private final FetchMode mode;

        /**
         * @param associationPath
         *            This is passed to {@link Criteria#setFetchMode(String, FetchMode)}
         * @param mode
         *            The fetch mode, must not be null
         */
        FetchSpec(String associationPath, FetchMode mode) {
            this.associationPath = associationPath;
            // Calling getClass() on a null reference throws NullPointerException, so these two
            // calls reject a null path or mode when the spec is built rather than when it is
            // applied.
            this.associationPath.getClass();
            this.mode = mode;
            this.mode.getClass();
        }

        /**
         * Call {@link Criteria#setFetchMode(String, FetchMode)} with the saved values.
         * 
         * @param criteria
         *            The criteria to modify
         */
        void addTo(Criteria criteria) {
            criteria.setFetchMode(associationPath, mode);
        }
    }

    /**
     * Create a case-insensitive like restriction matching anywhere, with '*' as the wildcard.
     * @param rawFilterString the filter to convert.
     * @param aliasedName the name to use in the restriction.
     * @return the created restriction.
     */
    private Criterion createLikeRestriction(final String rawFilterString, final String aliasedName) {
        // A new DatabaseUtil is created on each call to build the restriction.
        return new DatabaseUtil().iLike(aliasedName, rawFilterString, MatchMode.ANYWHERE, '*');
    }

    /* (non-Javadoc)
     * @see TableFilter#resolveValue(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public Object resolveValue(String fieldName, String value, String declaredFilterClass) {
        // The base class resolves the value first; only results that are still strings are
        // converted further below.
        Object result = super.resolveValue(fieldName,value,declaredFilterClass);
        
        if ((result != null) && result instanceof String) {
            // First, special handling for enum types.
            Class<?> fieldClass = lookupPropertyClass(fieldName);

            // The conversion uses the original value, not result. An enum name that does not match
            // exactly leaves the string unchanged, so the filter compares a string against an enum
            // column.
            if (fieldClass.isEnum()) {
                try {
                    result = resolveEnumValue(fieldClass, value);
                }
                catch (ClassCastException | IllegalArgumentException | NullPointerException e) {
                    // allow result to remain as unresolved String
                }
            }
            
            // Next, handle UUID so they are searched for properly
            else if (fieldClass.equals(UUID.class)) {
                // UUID-typed fields get a UUID object instead of the raw string.
                result = UUIDUtil.fromString(value);
            }
        }
        return result;
    }
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected Object resolveEnumValue(Class propertyClass, String value) {
        // Enum.valueOf needs the exact constant name, for example "ACTIVE" but not "active". A
        // wrong name throws IllegalArgumentException, which resolveValue catches.
        return Enum.valueOf(propertyClass, value);
    }

    /**
     * @param propertyName 
     * @return the lowest level class represented by the given property path. 
     */
    protected Class<?> lookupPropertyClass(String propertyName) {
        // Each segment is looked up in the metadata of the current class. An association moves the
        // walk to its target class, and a collection moves it to its element type. For
        // "owner.tags.name", the walk goes from the owner's class to the tag element class and
        // returns the class of name.
        SessionFactory factory = getSession().getSessionFactory();
        String[] propPath = propertyName.split("\\.");
        ClassMetadata prevMeta = factory.getClassMetadata(this.clazz);
        Type propertyType = null;
        Class<?> propertyClass = null;
        
        for (String pathSegment : propPath) {
            propertyType = prevMeta.getPropertyType(pathSegment);

            propertyClass = propertyType.getReturnedClass();

            if (propertyType.isAssociationType()) {
                if (propertyType.isCollectionType()) {
                    // A collection's returned class is the collection type, so its role is used to
                    // get the element type instead.
                    propertyType = factory.getCollectionMetadata(
                            ((CollectionType) propertyType).getRole()).getElementType();
                    propertyClass = propertyType.getReturnedClass();
                }
                
                prevMeta = factory.getClassMetadata(propertyClass);
            }
        }
        
        return propertyClass;
    }
    
    /**
     * @return current Hibernate session.
     */
    protected Session getSession() {
        // Always asks txman for its current session rather than keeping one.
        return txman.getSession();
    }
}
