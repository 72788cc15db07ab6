/*
 * Copies team role grants from a resource template onto a base resource's security resource. The
 * grants go to every team on the environment's security resource except the system team.
 * mapSecurity first reads the template resource's team mappings and collects the distinct roles
 * that qualify. It then grants each collected role to each environment team, or grants a null role
 * when nothing qualified.
 */
package com.torrotix.ds.subsys.deploy.config.environment;

import static java.util.Objects.requireNonNull;

import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EnvironmentBaseResourceFromResourceTemplateSecurityMapper
{
    private final String systemTeamId;
    private final SecurityResourceFactory resourceFactory;
    private final TeamFactory teamFactory;
    private final ResourceTemplate template;
    private final SecurityResource environmentSecurityResource;
    private final SecurityResource baseResourceSecurityResource;

    public EnvironmentBaseResourceFromResourceTemplateSecurityMapper(ResourceTemplate template,
                                                                    SecurityResource environmentSecurityResource,
                                                                    SecurityResource baseResourceSecurityResource,
                                                                    SecurityResourceFactory resourceFactory,
                                                                    TeamFactory teamFactory,
                                                                    String systemTeamId) {
        this.template = requireNonNull(template);
        this.environmentSecurityResource = requireNonNull(environmentSecurityResource);
        this.baseResourceSecurityResource = requireNonNull(baseResourceSecurityResource);
        // systemTeamId is not null-checked; with a null value the equals comparisons are always
        // false, so no team is excluded.
        this.systemTeamId = systemTeamId;
        this.resourceFactory = requireNonNull(resourceFactory);
        this.teamFactory = requireNonNull(teamFactory);
    }

    public void mapSecurity() {
        List<ResourceForTeam> resourceForTeamMapping =
                this.resourceFactory.getResourceTeamMappings(this.template.getResource().getSecurityResource());

        // A HashSet also admits null, so mappings without a role add one null element. For
        // example, mappings T1 with matching role R, T2 with no role, and the system team with
        // role S give the set {R, null}.
        Set<SecurityResourceRole> roles = new HashSet<>();
        for (ResourceForTeam rft : resourceForTeamMapping) {
            if (shouldAddRole(rft)) {
                roles.add(rft.getResourceRole());
            }
        }

        // The teams come from the environment, not from the template's mappings.
        List<TeamSpace> teams = this.environmentSecurityResource.getTeamSpaces();
        for (TeamSpace team : teams) {
            if (!team.getId().equals(this.systemTeamId)) {
                // When no mapping qualified, each non-system team still gets a null-role grant on
                // the base resource.
                if (!roles.isEmpty()) {
                    for (SecurityResourceRole role : roles) {
                        this.teamFactory.addResourceRoleForResourceToTeam(role, this.baseResourceSecurityResource, team);
                    }
                }
                else {
                    this.teamFactory.addResourceRoleForResourceToTeam(
                            null,
                            this.baseResourceSecurityResource,
                            team);
                }
            }
        }
    }

    private boolean shouldAddRole(ResourceForTeam rft) {
        // Verify that we don't add new team/role mappings to the system team
        if (rft.getTeamSpace().getId().equals(this.systemTeamId)) {
            return false;
        }

        // Verify that the role should be added
        if (rft.getResourceRole() == null) {
            // A mapping with no role always qualifies and adds null to the set.
            return true;
        }
        else {
            // Roles whose resource type differs from the base resource's type are dropped.
            return rft.getResourceRole().getResourceType().equals(baseResourceSecurityResource.getResourceType());
        }
    }
}
