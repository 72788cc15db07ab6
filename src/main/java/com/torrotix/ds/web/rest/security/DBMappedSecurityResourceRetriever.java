/*
 * Finds which security resources of one object table are mapped to a given team space, and with
 * which roles. It fills a native SQL template with the table and column names, runs it in the
 * current Hibernate session, and groups the rows into a map from each resource to its set of
 * roles. A mapping without a role shows up as a null entry in that resource's set.
 */
package com.torrotix.ds.web.rest.security;

import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.rest.team.TeamParam;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.query.NativeQuery;
import org.hibernate.type.StringType;

public class DBMappedSecurityResourceRetriever {
    
    /**
     * %TABLE% and %SEC_RESOURCE_COL_NAME% are filled in as text by getMappedResourcesQuery, while
     * {h-schema} is Hibernate's default-schema placeholder. The left outer join keeps mappings
     * with no role, leaving the resrole columns null.
     */
    private static final String MAPPED_RESOURCES_QUERY =
            "select "
            + " {secres.*}, "
            + " {resrole.*} "
            + "from "
            + " {h-schema}%TABLE% obj "
            + " join {h-schema}sec_resource secres on obj.%SEC_RESOURCE_COL_NAME% = secres.id "
            + " join {h-schema}sec_resource_for_team rft on rft.sec_resource_id = secres.id "
            + " left outer join {h-schema}sec_resource_role resrole on resrole.id = rft.sec_resource_role_id "
            + "where "
            + " rft.sec_team_space_id = :team_space_id";
    
    private String tableName;
    private String secResourceIdColumnName = "sec_resource_id";
    
    public DBMappedSecurityResourceRetriever(String tableName) {
        // The getClass call throws NullPointerException on a null table name, so a null name fails
        // here and not later in the SQL.
        tableName.getClass();
        this.tableName = tableName; 
    }
    
    /**
     * Package-private constructor for tables whose foreign key to sec_resource is not named
     * sec_resource_id. It too rejects null.
     */
    DBMappedSecurityResourceRetriever(String tableName, String secResourceIdColumnName) {
        this(tableName);
        secResourceIdColumnName.getClass();
        this.secResourceIdColumnName = secResourceIdColumnName;
    }
    
    @SuppressWarnings("unchecked")
    public Map<SecurityResource, Set<SecurityResourceRole>> retrieveMappedSecurityResources(TeamParam teamParam) {

        Map<SecurityResource, Set<SecurityResourceRole>> result = new HashMap<>();

        // Uses the session of the current transaction manager, so it needs an active session on
        // this thread.
        NativeQuery<Object[]> sqlQuery = UDTxManagerLookup.get().getSession().createNativeQuery(getMappedResourcesQuery());
        setParameters(sqlQuery, teamParam);
        // The aliases match {secres.*} and {resrole.*} in the SQL, so each row is an Object[2]
        // with the resource at index 0 and the role at index 1.
        sqlQuery.addEntity("secres", SecurityResource.class);
        sqlQuery.addEntity("resrole", SecurityResourceRole.class);

        List<Object[]> resultList = sqlQuery.list();
        
        for (Object[] row : resultList) {
            SecurityResource secRes = (SecurityResource) row[0];
            SecurityResourceRole role = (SecurityResourceRole) row[1];

            // A resource with two mapped roles comes back as two rows. For example, resource R
            // with roles A and B gives rows (R,A) and (R,B), which merge into R -> {A, B}.
            Set<SecurityResourceRole> roleSet = result.get(secRes);

            if (roleSet == null) {
                roleSet = new HashSet<>();
                result.put(secRes, roleSet);
            }

            // A mapping without a role adds null, since HashSet accepts a null element.
            roleSet.add(role);

        }

        return result;
    }

    /**
     * Protected hook that binds the team space id as a string. Subclasses may override it together
     * with getMappedResourcesQuery.
     */
    protected void setParameters(
            NativeQuery<?> query, TeamParam teamParam) {
        query.setParameter("team_space_id", teamParam.getValue().getId(), StringType.INSTANCE);
    }
    
    /**
     * The table and column names are spliced in as text rather than bound, so they come only from
     * the constructor arguments.
     */
    protected String getMappedResourcesQuery() {
        return MAPPED_RESOURCES_QUERY.replace("%TABLE%", tableName)
                .replace("%SEC_RESOURCE_COL_NAME%", secResourceIdColumnName);
    }
}
