/*
 * Lists the security resources of one object table that have no matching mapping to a given team
 * space. A resource counts as mapped when it has a mapping with no role, or, if a role is given, a
 * mapping with that role. The SQL is put together from a template, a role fragment and an optional
 * name filter. It is run in the current Hibernate session, and the bind parameters must line up
 * with the fragments that were added.
 */
package com.torrotix.ds.web.rest.security;

import com.torrotix.ds.persistence.database.DatabaseUtil;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.rest.resourcerole.ResourceRoleParam;
import com.torrotix.security.rest.team.TeamParam;

import java.util.List;

import org.hibernate.query.NativeQuery;
import org.hibernate.type.StringType;

public class DBUnmappedSecurityResourceRetriever {
    
    /**
     * NULL_ROLE or NON_NULL_ROLE goes into the %ROLE_QUERY% slot inside the subquery, while
     * NAME_FILTER is appended to the end of the outer query.
     */
    final static public String NULL_ROLE = "and rft.sec_resource_role_id is null";
    final static public String NON_NULL_ROLE = "and rft.sec_resource_role_id = :role_id ";
    final static public String NAME_FILTER = " and secres.name like :secres_name ";
    
    /**
     * NOT EXISTS drops a resource as soon as any mapping row for this team space meets the role
     * condition. Other mappings for the same resource do not bring it back.
     */
    private static final String BASE_QUERY = 
            "select "
            + "  secres.* "
            + "from "
            + " {h-schema}%TABLE% obj "
            + " join {h-schema}sec_resource secres on obj.%SEC_RESOURCE_COL_NAME% = secres.id "
            + "where "
            + " not exists "
            + "   ( "
            + "     select "
            + "       1 "
            + "     from "
            + "       {h-schema}sec_resource_for_team rft "
            + "     where "
            + "       rft.sec_resource_id = secres.id "
            + "       and rft.sec_team_space_id = :team_space_id "
            + "        %ROLE_QUERY% "
            + "   )";

    
    
    /**
     * Escapes LIKE special characters, turns star into the SQL wildcard, and makes sure the
     * pattern ends in %. For example, abc becomes abc% and matches names starting with abc. A
     * trailing star already ends in %, so no second one is added.
     */
    static String escapeLikeFilterStringWithStar(String filterString) {
        DatabaseUtil dbUtil = new DatabaseUtil();
        filterString = dbUtil.escapeLikeExpression(filterString).replace('*', '%');
        if (!filterString.endsWith("%")) {
            filterString += "%";
        }
        return filterString;
    }
    
    private String tableName;
    private String secResourceIdColumnName = "sec_resource_id";
    
    public DBUnmappedSecurityResourceRetriever(String tableName) {
        // The getClass call rejects a null table name at construction time.
        tableName.getClass();
        this.tableName = tableName; 
    }
    
    /**
     * Package-private constructor for tables whose column pointing at sec_resource has another
     * name. A null name is rejected.
     */
    DBUnmappedSecurityResourceRetriever(String tableName, String secResourceIdColumnName) {
        this(tableName);
        secResourceIdColumnName.getClass();
        this.secResourceIdColumnName = secResourceIdColumnName;
    }
    
    public List<SecurityResource> retrieveUnmappedSecurityResources(TeamParam teamParam, ResourceRoleParam roleParam, String nameSearchFilter) {
        // With a null roleParam, resources are excluded only if they have a role-less mapping.
        // Otherwise they are excluded only if they have a mapping with that role.
        boolean useRoleSelector = (roleParam != null);
        String sql = getUnmappedResourcesQuery(useRoleSelector, nameSearchFilter);
        NativeQuery<SecurityResource> sqlQuery = UDTxManagerLookup.get().getSession().createNativeQuery(sql);
        sqlQuery.addEntity("secres", SecurityResource.class);
        sqlQuery.setParameter("team_space_id", teamParam.getValue().getId(), StringType.INSTANCE);
        if (useRoleSelector) {
            sqlQuery.setParameter("role_id", roleParam.getValue().getId(), StringType.INSTANCE);
        }

        // This check must match the one in getUnmappedResourcesQuery, because :secres_name exists
        // in the SQL only when NAME_FILTER was appended. A null or empty filter binds nothing and
        // applies no name restriction.
        if (nameSearchFilter != null && !nameSearchFilter.isEmpty()) {
            sqlQuery.setParameter("secres_name", escapeLikeFilterStringWithStar(nameSearchFilter), StringType.INSTANCE);        
        }
        
        return sqlQuery.list();
    }

    protected String getUnmappedResourcesQuery(boolean roleNotNull, String nameSearchFilter) {
        String query = BASE_QUERY;
        // The role fragment is swapped in before the table and column names. Either branch removes
        // the placeholder, so no literal %ROLE_QUERY% reaches the database.
        if (roleNotNull) {
            query = query.replace("%ROLE_QUERY%", NON_NULL_ROLE);
        }
        else {
            query = query.replace("%ROLE_QUERY%", NULL_ROLE);
        }
                
        query = query.replace("%TABLE%", this.tableName)
                    .replace("%SEC_RESOURCE_COL_NAME%", secResourceIdColumnName);
        // Appended after the subquery's closing parenthesis, so the name condition filters the
        // outer resources and not the mapping rows.
        if (nameSearchFilter != null && !nameSearchFilter.isEmpty()) {
            query += NAME_FILTER;
        }
        return query;
    }

}
