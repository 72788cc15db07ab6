/*
 * Finds which security resources of one type are mapped to a given team, and with which roles. One
 * native SQL query is run against the versioned-entity tables in the current Hibernate session.
 * Its result rows are then grouped into a map from each resource to the set of its roles. The type
 * name is fixed per instance, and the team is supplied on each call.
 */
package com.torrotix.ds.web.rest.security;

import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.rest.team.TeamParam;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.hibernate.query.NativeQuery;
import org.hibernate.type.StringType;

/**
 * Utility class that retrieves all mapped resources and resource roles from versioned entity.
 *
 */
public class VCMappedSecurityResourceRetriever {


    /**
     * Keeps only records whose latest version is not deleted and whose securityResourceId metadata
     * points at a sec_resource row mapped to the team. The exists clause then requires that the
     * same record carries type-name metadata equal to :resource_type_name. The left outer join
     * keeps a mapping that has no role, so its row carries a null role. Hibernate replaces
     * {h-schema} with the configured default schema.
     */
    private final String queryString = // all mapped resources, for a particular type, associated with a particular team
            "select " + 
                "  {secres.*}," + 
                "  {resrole.*} " + 
                "from " + 
                " {h-schema}vc_latest_version_entry lve " + 
                "join " + 
                " {h-schema}vc_persistent_record_metadata md " + 
                "on lve.persistent_record_id = md.persistent_record_id " + 
                "join " + 
                " {h-schema}sec_resource secres " + 
                "on md.metadata_value = secres.id " + 
                "join " + 
                " {h-schema}sec_resource_for_team rft " +
                "on rft.sec_resource_id = secres.id " +
                "left outer join " +
                " {h-schema}sec_resource_role resrole " +
                "on resrole.id = rft.sec_resource_role_id " +
                "where " +
                " lve.deleted = 'N' " + 
                " and md.metadata_key = 'securityResourceId' " + 
                " and md.metadata_generator = 'com.torrotix.ds.persistence.versioned.metadata.SecurityMetadataGenerator' " +
                " and rft.sec_team_space_id = :team_space_id " +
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
                "   )";

    private final String resourceTypeName;

    /**
     * Constructor
     * @param resourceTypeName the resource type name to filter by
     */
    public VCMappedSecurityResourceRetriever(String resourceTypeName) {
        // The type name is required, so a null fails at construction, not when the query runs.
        this.resourceTypeName = Objects.requireNonNull(resourceTypeName);
    }

    /**
     * Retrieves all mapped resources and resource roles for the given team.
     * @param teamParam team we're looking for mapped resources 
     * @return map of security resource to a set of its roles.
     */
    public Map<com.torrotix.security.SecurityResource, Set<SecurityResourceRole>> retrieveMappedSecurityResources(TeamParam teamParam) {
        Map<com.torrotix.security.SecurityResource, Set<SecurityResourceRole>> result = new HashMap<>();
        NativeQuery<Object[]> query = UDTxManagerLookup.get().getSession().createNativeQuery(queryString);
        // The team id is bound as a string.
        query.setParameter("team_space_id", teamParam.getValue().getId(), StringType.INSTANCE);
        query.setParameter("resource_type_name", resourceTypeName, StringType.INSTANCE);
        // The two entity aliases are registered in this order, which makes row[0] the resource and
        // row[1] the role in every result row.
        query.addEntity("secres", com.torrotix.security.SecurityResource.class);
        query.addEntity("resrole", SecurityResourceRole.class);
        
        // each row pairs a security resource with one of its roles; the role can be null
        List<Object[]> resultList = query.list();
        
        // group the roles by security resource
        for (Object[] row : resultList) {
            com.torrotix.security.SecurityResource secRes = (com.torrotix.security.SecurityResource)row[0];
            SecurityResourceRole role = (SecurityResourceRole)row[1];
            // Grouping relies on map key equality. For example, rows (A, R1), (A, null) and (B,
            // R2) give A -> {R1, null} and B -> {R2}, and a HashSet accepts the null role.
            Set<SecurityResourceRole> roleSet = result.get(secRes);
            if (roleSet == null) {
                roleSet = new HashSet<>();
                result.put(secRes, roleSet);
            }
            roleSet.add(role);
        }
        // Returns an empty map when the team has no mappings for this type.
        return result;
    }
}
