/*
 * A factory of objects that can be mapped to teams: lists the security resources of its objects
 * that are mapped to a team (with their roles) and those that are not.
 */
package com.torrotix.ds.web.rest.security;

import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.rest.resourcerole.ResourceRoleParam;
import com.torrotix.security.rest.team.TeamParam;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface SecurableFactory {

    /**
     * @return each security resource of this factory's objects mapped to the team, with the roles
     * it is mapped with (null standing for a mapping without a role)
     */
    Map<SecurityResource, Set<SecurityResourceRole>> getMappedSecurityResources(TeamParam teamParam);

    /**
     * @param role null to list the resources without a role-less mapping to the team, else those
     *             without a mapping with this role
     * @param nameFilterString optional name prefix, "*" standing for any text
     */
    List<SecurityResource> getUnmappedSecurityResources(TeamParam team, ResourceRoleParam role,
            String nameFilterString);
}
