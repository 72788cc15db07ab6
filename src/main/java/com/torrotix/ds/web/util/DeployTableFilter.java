/*
 * Builds paged, sorted Hibernate queries over a deploy entity class from request parameters,
 * extending the shared table filter. The legacy createCriteria turns the "tags" and
 * "requiredActions" filters into EXISTS and IN subqueries that correlate on the outer alias
 * "parentEntity", removes those filters, and can limit rows to the items in an owner entity's
 * collection. getResult adds a default ghosted filter and a default name ordering before the base
 * class runs the query. showGhosted, owner and ownerListParam are fixed at construction and read
 * by these methods.
 */
package com.torrotix.ds.web.util;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.commons.webext.util.WebextTableFilter;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.Action;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.SecurityResourceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.UriInfo;

import org.hibernate.Criteria;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.sql.JoinType;

/**
 * Table filter for deploy entities, adding ghosted, tag, required action and
 * owner restrictions to the query.
 */
public class DeployTableFilter<T> extends WebextTableFilter<T> {
    /**
     * The owner constructors set both owner fields together. When owner is null, no owner
     * restriction is added.
     */
    private AbstractEntity<?> owner = null;
    private String ownerListParam = null;
    /**
     * When false, getResult keeps only rows whose ghostedDate equals 0, for classes that map that
     * property.
     */
    private final boolean showGhosted;
    private final DeployRuntimeFactory deployRuntimeFactory;

    /**
     * @see com.torrotix.ds.web.util.DeployTableFilter#DeployTableFilter(UriInfo, HttpServletRequest, Class, int)
     */
    public DeployTableFilter(UriInfo uriInfo, HttpServletRequest request, Class<?> clazz) {
        this(uriInfo, request, clazz, Integer.MAX_VALUE);
    }

    /**
     * @see com.torrotix.ds.web.util.DeployTableFilter#DeployTableFilter(UriInfo, HttpServletRequest, Class, int, boolean)
     */
    public DeployTableFilter(UriInfo uriInfo, HttpServletRequest request, Class<?> clazz, int maxPageSize) {
        this(uriInfo, request, clazz, maxPageSize, false);
    }

    /**
     * Constructor that gets information from UriInfo
     *
     * @param uriInfo
     *            the uriInfo
     * @param request
     *            the request
     * @param clazz
     *            the class we will be filtering on (class where restrictions
     *            should be added)
     * @param maxPageSize
     *            the maximum page size
     * @param showGhosted
     *            whether or not to show ghosted entities
     */
    public DeployTableFilter(UriInfo uriInfo, HttpServletRequest request, Class<?> clazz, int maxPageSize, boolean showGhosted) {
        super(uriInfo, request, clazz, maxPageSize);
        this.showGhosted = showGhosted;
        // Looked up once per filter and used by createCriteria to build the root criteria.
        deployRuntimeFactory = FactoryLookup.getDeployRuntimeFactory();
    }

    /**
     * @see com.torrotix.ds.web.util.DeployTableFilter#DeployTableFilter(UriInfo, HttpServletRequest, Class, AbstractEntity, String, int)
     */
    public DeployTableFilter(UriInfo uriInfo, HttpServletRequest request, Class<?> clazz, AbstractEntity<?> owner, String ownerListParam) {
        this(uriInfo, request, clazz, owner, ownerListParam, Integer.MAX_VALUE);
    }

    /**
     * @param uriInfo
     *            the uriInfo
     * @param request
     *            the request
     * @param clazz
     *            the class we will be filtering on (class where restrictions
     *            should be added)
     * @param owner
     *            the owner
     * @param ownerListParam
     *            the name of the owner's property holding the filtered entities; joined as an inner join
     * @param maxPageSize
     *            the maximum page size
     */
    public DeployTableFilter(UriInfo uriInfo, HttpServletRequest request, Class<?> clazz, AbstractEntity<?> owner, String ownerListParam, int maxPageSize) {
        // Delegates with showGhosted false and then records the owner. ownerListParam must name a
        // collection on the owner's class, because the owner subquery aliases it.
        this(uriInfo, request, clazz, maxPageSize);
        this.owner = owner;
        this.ownerListParam = ownerListParam;
    }

    // Old method, should not be used anymore.
    @Override
    @Deprecated
    public Criteria createCriteria() {
        SecurityResourceFactory hibernateFactory = FactoryLookup.getSecurityResourceFactory();
        // The tag subqueries correlate on the root alias "parentEntity", so that alias must match
        // the name used in eqProperty below.
        Criteria result = deployRuntimeFactory.generateCriteria(getFilterClass(), "parentEntity");
        QueryFilter.Filter tagFilter = getFilter("tags");
        if (tagFilter != null) {
            // Each tag value adds its own EXISTS subquery, so an entity matches only if it carries
            // every listed tag. With LIKE and tags "a" and "b", it needs one tag name containing
            // "a" and one containing "b", ignoring case.
            for (Object rawTagName : tagFilter.getValues()) {
                String tagName = (String) rawTagName;
                DetachedCriteria tagCriteria = DetachedCriteria.forClass(getFilterClass(), "childEntity");
                tagCriteria.setProjection(Projections.property("id"));
                // Ties the subquery to the outer row, so each check looks only at the current
                // entity's tags.
                tagCriteria.add(Restrictions.eqProperty("childEntity.id", "parentEntity.id"));
                if (tagFilter.getFilterType() == QueryFilter.FilterType.EQUALS) {
                    tagCriteria.createCriteria("tags").add(Restrictions.eq("name", tagName));
                }
                else if (tagFilter.getFilterType() == QueryFilter.FilterType.LIKE) {
                    tagCriteria.createCriteria("tags").add(Restrictions.ilike("name", "%" + tagName + "%"));
                }
                else {
                    // Any filter type other than EQUALS or LIKE fails the whole query instead of
                    // being ignored.
                    throw new TranslatableException("Filter type '%s' for tag '%s' is not handled by DeployTableFilter. Only '%s' or '%s' are acceptable filter types for component tags.",
                        tagFilter.getFilterType().toString(),
                        tagName,
                        QueryFilter.FilterType.EQUALS.toString(),
                        QueryFilter.FilterType.LIKE.toString());
                }
                result.add(Subqueries.exists(tagCriteria));
            }

            // Removed once translated, so the filter no longer holds a tags entry after this call.
            removeFilter("tags");
        }

        QueryFilter.Filter actionsFilter = getFilter("requiredActions");
        if (actionsFilter != null) {
            @SuppressWarnings("unchecked")
            Class<? extends UDSecured> securedClass = (Class<? extends UDSecured>) getFilterClass();
            // The filter class is cast unchecked to a secured type, and its resource type supplies
            // the action names.
            SecurityResourceType resourceType = SecuritySchemaHelper.getInstance().getResourceTypeForSecuredClass(securedClass);
            SecurityUser user = UserLookup.getUser();
            // Each required action adds its own IN subquery on resourceId, so the current user
            // must hold every listed action on an entity for it to appear.
            for (Object actionNameObject : actionsFilter.getValues()) {
                String actionName = (String) actionNameObject;
                Action action = resourceType.getAction(actionName);
                if (action == null) {
                    throw new IllegalArgumentException("Action " + actionName + " could not be found for type "
                            + getFilterClass() + ".");
                }
                DetachedCriteria subcriteria = hibernateFactory.getCriteriaForResourcesUserHasActionTo(user, action, action.getResourceType());
                result.add(Subqueries.propertyIn("resourceId", subcriteria));
            }

            removeFilter("requiredActions");
        }

        if (owner != null) {
            // Selects the ids of the items in the owner's collection for the row with the owner's
            // id, then keeps only entities whose id is among them. createAlias joins the
            // collection as an inner join.
            DetachedCriteria dc = DetachedCriteria.forClass(owner.getClass());
            dc.add(Restrictions.idEq(owner.getId()));
            dc.createAlias(ownerListParam, "joinListItem");
            dc.setProjection(Projections.property("joinListItem.id"));
            result.add(Subqueries.propertyIn("id", dc));
        }

        return result;
    }

    @Override
    public QueryResult<T> getResult(Criteria criteria) {
        SessionFactory factory = getSession().getSessionFactory();
        ClassMetadata classMetadata = factory.getClassMetadata(getFilterClass());
        // The mapped property names from Hibernate metadata decide whether the ghosted and name
        // defaults apply to this class.
        Set<String> propertyNames = new HashSet<>();
        Collections.addAll(propertyNames, classMetadata.getPropertyNames());

        if (!showGhosted && propertyNames.contains("ghostedDate")) {
            // Only rows whose ghostedDate equals 0 remain. Classes without that property are not
            // filtered.
            addFilter("ghostedDate", QueryFilter.FilterType.EQUALS, 0L);
        }

        // An order field given in the request takes precedence, and name is only a default.
        if (getOrderField() == null
                && propertyNames.contains("name")) {
            setOrderField("name");
        }
        return super.getResult(criteria);
    }

    public List<String> applyFilters(Criteria criteria) {
        List<String> aliases = new ArrayList<>();
        // Applies the current filters with inner joins and returns the list handed to addFilters,
        // which starts empty.
        addFilters(aliases, criteria, JoinType.INNER_JOIN);
        return aliases;
    }
}
