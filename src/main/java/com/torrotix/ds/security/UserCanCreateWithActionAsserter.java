/*
 * Decides whether the current user may create a secured object with a requested set of team/type
 * mappings, and throws an unchecked exception if not. assertAccess validates its arguments and
 * lets admins through. It then works on a shrinking set of mappings that still need a grant. First
 * it removes those the user may create on. If the team-assignment flag is set, it accepts
 * everything left. Otherwise it clears whole teams where both create and manage-teams apply. The
 * helpers are plain set operations over TeamTypeMapping and TeamSpace equality. Only the two
 * injected collaborators read users or permissions.
 */
package com.torrotix.ds.security;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.security.Action;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Collectors;

/** Asserts whether a user can create something given a set of requested teamTypeMappings.
 *  Admins may always create. Otherwise the user needs the create action on at least one of the
 *  requested mappings; the remaining requested mappings must be covered by the create-with-team-assignment
 *  permission or by teams in which the user has both the create and the manage teams action.
 *  There must be a system-standard TeamTypeMapping among those requested.
 */
class UserCanCreateWithActionAsserter {
    /**
     * Thrown when the user may create on none of the requested mappings. It is a separate type
     * from UngrantableMappingException so callers can tell a total refusal from a single
     * unreachable mapping. Both extend java.lang.SecurityException and are therefore unchecked.
     */
    static class NoCreationPermissionException extends SecurityException {
        private static final long serialVersionUID = 1L;
        NoCreationPermissionException(String message) { super(message); }
    }
    static class UngrantableMappingException extends SecurityException {
        private static final long serialVersionUID = 1L;
        UngrantableMappingException(String message) { super(message); }
    }

    private final UserLookupWrapper userLookupWrapper;
    private final TeamTypeMappingFactory teamTypeMappingFactory;

    UserCanCreateWithActionAsserter(UserLookupWrapper userLookupWrapper,
            TeamTypeMappingFactory teamTypeMappingFactory) {
        this.userLookupWrapper = userLookupWrapper;
        // getClass() throws NullPointerException on null, so a missing collaborator fails
        // construction instead of the first assertAccess call.
        userLookupWrapper.getClass();
        this.teamTypeMappingFactory = teamTypeMappingFactory;
        teamTypeMappingFactory.getClass();
    }

    public void assertAccess(Action createAction,
            Action manageTeamsAction,
            Class<? extends UDSecured> securedClass,
            Set<TeamTypeMapping> requestedMappings,
            boolean hasCreateWithTeamAssignment) {
        // Preconditions
        createAction.getClass();
        manageTeamsAction.getClass();
        securedClass.getClass();
        // Runs before the admin shortcut, so even an admin request without a system-standard
        // mapping is rejected as an argument error.
        if (requestedMappings.isEmpty() ||
                findSystemStandard(requestedMappings) == null) {
            throw new IllegalArgumentException("system/standard mapping not present");
        }

        SecurityUser user = userLookupWrapper.getUser();
        if (userLookupWrapper.isAdmin(user)) {
            return;
        }

        // The team set removes duplicates, so two mappings on one team produce a single team in
        // the permission query.
        Set<TeamSpace> requestedTeams = getTeams(requestedMappings);

        // Are any of the requested mappings permitted by the user?
        Set<TeamTypeMapping> createPermitted =
                teamTypeMappingFactory.getPermittedMappings(user, createAction, requestedTeams);
        // Example: requested {S on team A, M on team B} with create permitted on neither gives an
        // empty set and this exception, which names only the class.
        if (createPermitted.isEmpty()) {
            throw new NoCreationPermissionException(
                    TranslateUtil.i18n("User does not have permissions to create a %s", securedClass.getSimpleName()));
        }

        // Which of the requested mappings is ungrantable by the user?
        // This set is reduced as ungrantable mappings are found to be grantable.
        // At the end, the set must be empty to succeed.
        Set<TeamTypeMapping> ungrantableMappings = new HashSet<>(requestedMappings);
        // Continuing the example with create permitted on S only: ungrantable becomes {M}.
        ungrantableMappings.removeAll(createPermitted);
        if (ungrantableMappings.isEmpty()) {
            return;
        }

        // Do we have the assignment permission?
        if (hasCreateWithTeamAssignment) {
            // The caller supplies this flag. When it is true, every leftover mapping is accepted
            // without asking about manage-teams permission.
            return;
        }

        // Does the user have permission to assign any of the ungrantable mappings?
        Set<TeamTypeMapping> managePermitted =
                teamTypeMappingFactory.getPermittedMappings(user, manageTeamsAction, requestedTeams);

        // Among all the request mappings, find the teams for which the user has both
        // the create and manage permission.
        Set<TeamTypeMapping> createAndManagePermitted = intersect(createPermitted, managePermitted);
        // Teams where some mapping is both create- and manage-permitted. Only these teams can
        // unlock other requested mappings on the same team.
        Set<TeamSpace> createAndManageTeams = getTeams(createAndManagePermitted);

        // Requested mappings on teams in which the user has both create and manage permissions
        // are removed from the ungrantable mappings.
        for (TeamSpace team : createAndManageTeams) {
            // get mappings by team
            Set<TeamTypeMapping> teamRequestedMappings = filterByTeam(requestedMappings, team);
            for (TeamTypeMapping mapping : teamRequestedMappings) {
                // One manage-permitted requested mapping on the team clears every requested
                // mapping on that team, including ones the user could not create on directly.
                if (managePermitted.contains(mapping)) {
                    ungrantableMappings.removeAll(teamRequestedMappings);
                    break;
                }
            }
            // Returns as soon as nothing is left, without visiting the remaining teams.
            if (ungrantableMappings.isEmpty()) {
                return;
            }
        }

        // When more than the system-standard mapping is requested,
        // the system-standard mapping does not need to be granted itself.
        if (requestedMappings.size() != 1) {
            // In the example, if M on team B is still ungrantable and S is also left over, S is
            // dropped here and the error reports M. When S is the only request it is kept, so it
            // must already have been granted.
            ungrantableMappings.removeIf(mapping -> mapping.isSystemStandard());
        }

        // At this point any remaining ungrantable mappings were not covered by permissions,
        // so fail out.
        if (ungrantableMappings.isEmpty()) {
            return;
        }
        // Only reached with a non-empty set. HashSet iteration order is unspecified, so with
        // several leftovers the mapping named in the message can vary.
        TeamTypeMapping ungrantable = oneOf(ungrantableMappings);
        throw new UngrantableMappingException(TranslateUtil.i18n("User does not have permissions to create a %s of type %s on team %s",
                securedClass.getSimpleName(), ungrantable.getTypeName(securedClass), ungrantable.getTeamName()));
    }

    private <T> T oneOf(Collection<? extends T> items) {
        Iterator<? extends T> iterator = items.iterator();
        iterator.hasNext();
        return iterator.next();
    }

    private <T> Set<T> intersect(Set<T> first, Set<T> second) {
        // Works on a copy so neither argument set is changed.
        Set<T> copy = new HashSet<>(first);
        copy.retainAll(second);
        return copy;
    }

    private Set<TeamSpace> getTeams(Set<TeamTypeMapping> mappings) {
        return mappings.stream().map(TeamTypeMapping::getTeam).collect(Collectors.toSet());
    }

    private Set<TeamTypeMapping> filterByTeam(Set<TeamTypeMapping> mappings, TeamSpace team) {
        team.getClass();
        // equals is called on the argument team, so a mapping whose team is null simply does not
        // match.
        return mappings.stream()
            .filter(m -> team.equals(m.getTeam()))
            .collect(Collectors.toSet());
    }


    /**
     * Returns the first system-standard mapping found, or null if there is none. assertAccess only
     * uses whether the result is null.
     */
    private TeamTypeMapping findSystemStandard(Set<TeamTypeMapping> mappings) {
        for (TeamTypeMapping m : mappings) {
            if (m.isSystemStandard()) {
                return m;
            }
        }
        return null;
    }

}
