package com.torrotix.ds.security;

import com.torrotix.security.Action;
import com.torrotix.security.Role;
import com.torrotix.security.RoleAction;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.TeamFactory;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Factory for constructing mappings of team type. <p> Teamspace and resource roles can be deleted, even when they are
 * still referenced. This class centralizes the handling of these objects.
 */
class TeamTypeMappingFactory {

    private final TeamFactory teamFactory;

    TeamTypeMappingFactory(TeamFactory teamFactory) {
        this.teamFactory = teamFactory;
        Objects.requireNonNull(teamFactory);
    }

    /**
     * Find all mappings which are associated with the supplied user and action.
     * 
     * @param user the user to find all mappings for
     * @param action the action to find all mappings for
     * @param teams the teams to search for role mappings
     * @return the team/type mappings permitting the action, without deleted types
     */
    public Set<TeamTypeMapping> getPermittedMappings(SecurityUser user, Action action, Collection<TeamSpace> teams) {
        Objects.requireNonNull(user);
        Objects.requireNonNull(action);

        Set<TeamTypeMapping> result = new HashSet<TeamTypeMapping>();

        for (TeamSpace team : teams) {
            for (Role role : team.getRolesForUser(user)) {
                for (RoleAction roleAction : role.getActions()) {
                    if (action.equals(roleAction.getAction())) {
                        result.add(new TeamTypeMapping(team, roleAction.getResourceRole()));
                    }
                }
            }
        }

        // remove deleted resource roles from the list
        result.removeIf(TeamTypeMapping::isDeletedType);

        return result;
    }

    /**
     * Permute out a mapping from team to type/s (type non null) into a set of mappings from team to each type
     */
    public Set<TeamTypeMapping> mapToList(Map<TeamSpace, List<SecurityResourceRole>> mappings) {
        Set<TeamTypeMapping> result = new HashSet<TeamTypeMapping>();
        mappings.forEach((team, types) -> {
            types.forEach(type -> result.add(new TeamTypeMapping(team, type)));
        });

        return result;
    }

    public void addSystemStandardMappingIfNeeded(Set<TeamTypeMapping> mappings) {
        boolean addSystemStandard = true;

        for (TeamTypeMapping m : mappings) {
            if (m.isSystemStandard()) {
                addSystemStandard = false;
                break;
            }
        }

        if (addSystemStandard) {
            TeamSpace systemTeam = getTeamFactory().getSystemTeam();
            mappings.add(new TeamTypeMapping(systemTeam, SecuritySchemaHelper.STANDARD_OBJECT));
        }
    }

    private TeamFactory getTeamFactory() {
        return teamFactory;
    }

}
