/*
 * Lists security resources of one type that a given team does not have under a given role, or
 * under no role. The result can optionally be narrowed by a name LIKE filter. The SQL is put
 * together from BASE_QUERY, with the role fragment swapped in for %ROLE_QUERY% and, when a name
 * filter is given, the name clause appended. Parameters are then bound to match whichever
 * fragments were used. The query runs natively in the current Hibernate session.
 */
package com.torrotix.ds.web.rest.security;

import com.torrotix.ds.persistence.database.DatabaseUtil;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.security.rest.resourcerole.ResourceRoleParam;
import com.torrotix.security.rest.team.TeamParam;

import java.util.List;
import java.util.Objects;

import org.hibernate.query.NativeQuery;
import org.hibernate.type.StringType;

/**
 * Utility class that retrieves all unmapped security resources from versioned entity.
 *
 */
public class VCUnmappedSecurityResourceRetriever {
    /**
     * Used when no role is given: a resource counts as mapped only if the team has a mapping row
     * with no role.
     */
    public static final String NULL_ROLE = "and rft.sec_resource_role_id is null";
    public static final String NON_NULL_ROLE = "and rft.sec_resource_role_id = :role_id ";
    /**
     * The escape clause from DatabaseUtil is added once, when the class is initialised.
     */
    public static final String NAME_FILTER = " and secres.name like :secres_name" + new DatabaseUtil().getLikeEscapeClause();
    
    /**
     * The not exists clause drops every resource that already has a matching team mapping row. For
     * example, if resource X is mapped to team T only with role R1, asking for R1 excludes X,
     * while asking for R2 or for no role includes X. %ROLE_QUERY% must be replaced before the SQL
     * is run.
     */
    public final String BASE_QUERY =
            "select " + 
                " {secres.*} " +  
                "from " + 
                " {h-schema}vc_latest_version_entry lve " + 
                "join " + 
                " {h-schema}vc_persistent_record_metadata md " + 
                "on lve.persistent_record_id = md.persistent_record_id " + 
                "join " + 
                " {h-schema}sec_resource secres " + 
                "on md.metadata_value = secres.id " + 
                "where " + 
                " lve.deleted = 'N' " + 
                " and md.metadata_key = 'securityResourceId' " +
                " and md.metadata_generator = 'com.torrotix.ds.persistence.versioned.metadata.SecurityMetadataGenerator' " +
                " and exists ( " + 
                "   select " +
                "     1 " + 
                "   from " + 
                "     {h-schema}vc_persistent_record_metadata submeta " + 
                "   where " + 
                "     submeta.persistent_record_id = md.persistent_record_id " + 
                "     and submeta.metadata_key = 'securityResourceTypeName' " + 
                "     and submeta.metadata_generator = md.metadata_generator " + 
                "     and submeta.metadata_value = :resource_type_name " + 
                "   ) " +
                
                // Not in the specified team/role
                " and not exists ( " + 
                "   select " +
                "     1 " + 
                "   from " + 
                "     {h-schema}sec_resource_for_team rft " + 
                "   where " + 
                "     rft.sec_resource_id = secres.id " + 
                "     and rft.sec_team_space_id = :team_space_id " + 
                "     %ROLE_QUERY% " + 
                "   )";
    
    private final String resourceTypeName;

    /**
     * Constructor
     * @param resourceTypeName the resource type name to filter by
     */
    public VCUnmappedSecurityResourceRetriever(String resourceTypeName) {
        // The type name is required, so a null fails at construction.
        this.resourceTypeName = Objects.requireNonNull(resourceTypeName);
    }

    /**
     * Retrieves all unmapped resources given a team and role.
     * @param teamParam team we're looking for unmapped resources 
     * @param roleParam role we're looking for unmapped resources
     * @param nameSearchFilter optional filter to apply on the name
     * @return list of unmapped resources
     */
    public List<com.torrotix.security.SecurityResource> retrieveUnmappedSecurityResources(TeamParam teamParam, ResourceRoleParam roleParam, String nameSearchFilter) {
        // A null roleParam selects the null-role fragment, so no :role_id parameter is bound.
        boolean useRoleSelector = roleParam != null;
        String sql = getUnmappedResourcesQuery(useRoleSelector, nameSearchFilter);
        NativeQuery<com.torrotix.security.SecurityResource> sqlQuery = UDTxManagerLookup.get().getSession().createNativeQuery(sql);
        sqlQuery.addEntity("secres", com.torrotix.security.SecurityResource.class);
        sqlQuery.setParameter("resource_type_name", resourceTypeName, StringType.INSTANCE);
        sqlQuery.setParameter("team_space_id", teamParam.getValue().getId(), StringType.INSTANCE);
        if (useRoleSelector) {
            sqlQuery.setParameter("role_id", roleParam.getValue().getId(), StringType.INSTANCE);
        }
        // This test must stay identical to the one in getUnmappedResourcesQuery, so that
        // :secres_name is bound exactly when NAME_FILTER is present in the SQL.
        if (nameSearchFilter != null && !nameSearchFilter.isEmpty()) {
            sqlQuery.setParameter("secres_name", escapeLikeFilterStringWithStar(nameSearchFilter), StringType.INSTANCE);    
        }
        return sqlQuery.list();
    }

    
    /**
     * Returns the SQL with the role fragment filled in. For example, roleNotNull false with filter
     * "ab" gives BASE_QUERY with NULL_ROLE in place of the token and NAME_FILTER appended.
     */
    protected String getUnmappedResourcesQuery(boolean roleNotNull, String nameSearchFilter) {
        String query = BASE_QUERY;
        if (roleNotNull) {
            query = query.replace("%ROLE_QUERY%", NON_NULL_ROLE);
        }
        else {
            query = query.replace("%ROLE_QUERY%", NULL_ROLE);
        }
        if (nameSearchFilter != null && !nameSearchFilter.isEmpty()) {
            // Appended after the closing parenthesis of not exists, so the name test applies to
            // the outer resource query, not to the mapping subquery.
            query += NAME_FILTER;
        }
        return query;
    }
    
    private String escapeLikeFilterStringWithStar(String filterString) {
        // Escaping comes from the static method in DBUnmappedSecurityResourceRetriever, and its
        // result is what gets bound to :secres_name.
        return DBUnmappedSecurityResourceRetriever.escapeLikeFilterStringWithStar(filterString);
    }
}
