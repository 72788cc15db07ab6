/*
 * Extends DeployTableFilter so that filtering or sorting on a user's name field also covers that
 * user's actualName field. The user relation defaults to the attribute "user", giving the fields
 * "user.name" and "user.actualName"; the longest constructor changes the attribute, page size and
 * showGhosted.
 */
package com.torrotix.ds.security;

import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.ds.web.util.DeployTableFilter;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.UriInfo;

import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

public class UsernameAwareTableFilter<T>
extends DeployTableFilter<T> {

    private final String attrName;

    public UsernameAwareTableFilter(UriInfo uriInfo, HttpServletRequest request, Class<?> clazz) {
        this(uriInfo, request, clazz, false);
    }

    public UsernameAwareTableFilter(UriInfo uriInfo, HttpServletRequest request, Class<?> clazz, boolean showGhosted) {
        // Integer.MAX_VALUE leaves the page size effectively unlimited.
        this(uriInfo, request, clazz, "user", Integer.MAX_VALUE /* default max as much as needed*/, showGhosted);
    }

    public UsernameAwareTableFilter(UriInfo uriInfo, HttpServletRequest request, Class<?> clazz,
            String userMemberAttributeName, int maxPageSize, boolean showGhosted) {
        super(uriInfo, request, clazz, maxPageSize, showGhosted);
        this.attrName = userMemberAttributeName;
    }

    @Override
    protected Criterion makeRestriction(QueryFilter.Filter filter, String aliasedName) {
        String usernameString = getUsernameString();
        if (filter.getFieldName().equals(usernameString)) {
            String actName = getActualnameString();
            String filterClass = getFilterClass(usernameString);
            QueryFilter.FilterType filterType = filter.getFilterType();
            List<Object> values = getConvertedFilterValues(usernameString, filter.getValues(), filterClass);
            Criterion name = super.makeRestriction(usernameString, filterType, filterClass, aliasedName, values);
            Criterion actualName = super.makeRestriction(actName, filterType, filterClass, actName, values);
            return Restrictions.or(name, actualName);
        }
        return super.makeRestriction(filter, aliasedName);
    }

    @Override
    protected void addOrder(List<String> aliases, Criteria criteria, int joinType, boolean ignoreCase) {
        String orderField = getOrderField();
        if (getUsernameString().equals(orderField)) {
            String actualNameField = getActualnameString();
            String alias = makeAlias(aliases, actualNameField, criteria, joinType);
            addOrder(criteria, ignoreCase, alias);
        }
        super.addOrder(aliases, criteria, joinType, ignoreCase);
    }

    private String getUsernameString() {
        return String.format("%s.%s", attrName, "name");
    }

    private String getActualnameString() {
        return String.format("%s.%s", attrName, "actualName");
    }

}
