/*
 * Enforces password rules and team and view permission checks. Password validation reads the
 * minimum length and each complexity switch from SystemConfiguration on every call, so a
 * configuration change applies to the next check. Adding and removing a resource on a team use the
 * same sequence of checks. That sequence first tries early exits: a system team, the security
 * admin action, and create-with-team-assignment for a new resource. After those, the user's team
 * memberships decide. Viewing lets all-permission users and security admins through, refuses the
 * nobody user, and otherwise asks the user factory's mapping tables about the type's read action.
 */
package com.torrotix.ds.security;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.util.Check;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.security.Action;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.Authority;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityPolicy;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class UDSecurityPolicy
implements SecurityPolicy {
    /**
     * Letters and digits accepted in passwords. Together with SPECIAL_CHARS this forms the whole
     * allowed alphabet, so a space or a non-ASCII letter such as é is rejected by the character
     * check.
     */
    public static final String BASE_CHARS   = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    /**
     * Accepted punctuation, and also the set a password must draw from when specials are required.
     * The escaped quote is a single double-quote character.
     */
    public static final String SPECIAL_CHARS = "!@#$%^&*()_+|}{[]\"'::/><.,~`-=";

    /**
     * Compiled once and used with find(), so a single match anywhere in the password satisfies the
     * rule.
     */
    private static final Pattern UPPER_PATT = Pattern.compile("[A-Z]");
    private static final Pattern LOWER_PATT = Pattern.compile("[a-z]");
    private static final Pattern DIGITS_PATT = Pattern.compile("\\d");

    /**
     * @see com.torrotix.security.SecurityPolicy#assertPasswordIsValid(com.torrotix.security.SecurityUser, java.lang.String)
     */
    @Override
    public void assertPasswordIsValid(SecurityUser user, String password) {
        // Passes the user's name, actual name and email on, so the four-argument overload holds
        // every rule.
        assertPasswordIsValid(user.getName(), password, user.getActualName(), user.getEmail());
    }

    public void assertPasswordIsValid(String username, String password, String actualName, String email) {
        // Runs first, and its null test protects every later call on password. Example: with a
        // configured minimum of 8, "Abc123!" (7 characters) fails here before any complexity rule
        // is read.
        if (password == null || password.length() < SystemConfiguration.getInstance().getMinumumPasswordLength()) {
            throw new TranslatableException("Password must be minimum length: %s", SystemConfiguration.getInstance().getMinumumPasswordLength());
        }

        String validChars = BASE_CHARS + SPECIAL_CHARS;
        // containsOnly rejects the whole password on the first character outside the alphabet. The
        // message lists the full accepted set.
        if (!StringUtils.containsOnly(password, validChars)) {
            throw new TranslatableException("Password contains an invalid character. Only the following are permitted: %s.", validChars);
        }

        // Each complexity rule tests the password before reading its switch, and with the switch
        // off a missing character class is allowed. The rules run in a fixed order, so only the
        // first failing one is reported.
        if (!UPPER_PATT.matcher(password).find() && SystemConfiguration.getInstance().isRequireComplexPasswordsUppercase()) {
            throw new TranslatableException("Password must contain at least one uppercase character.");
        }

        if (!LOWER_PATT.matcher(password).find() && SystemConfiguration.getInstance().isRequireComplexPasswordsLowercase()) {
            throw new TranslatableException("Password must contain at least one lowercase character.");
        }

        // The alphabet check above has already limited digits to 0-9, so \d can only match those
        // here.
        if (!DIGITS_PATT.matcher(password).find() && SystemConfiguration.getInstance().isRequireComplexPasswordsDigits()) {
            throw new TranslatableException("Password must contain at least one number character.");
        }

        // Any one character from SPECIAL_CHARS is enough. For example, "Passw0rd" fails this rule
        // and "Passw0rd!" passes.
        if (!StringUtils.containsAny(password, SPECIAL_CHARS) && SystemConfiguration.getInstance().isRequireComplexPasswordsSpecials()) {
            throw new TranslatableException("Password must contain at least one special character.");
        }

        // The comparison ignores case, so username "jsmith" rejects password "JSmith".
        // String.equalsIgnoreCase returns false for a null argument, so a missing actual name or
        // email never causes a rejection.
        if ((password.equalsIgnoreCase(username) || password.equalsIgnoreCase(actualName) || password.equalsIgnoreCase(email))
            && SystemConfiguration.getInstance().isRequireComplexPasswordsDuplicate()) {
            throw new TranslatableException("Password must be distinct from the username, actual name, and configured email.");
        }
    }

    /**
     * @see com.torrotix.security.SecurityPolicy#assertUserCanAddResourceToTeam(com.torrotix.security.SecurityUser, com.torrotix.security.SecurityResource, com.torrotix.security.TeamSpace, com.torrotix.security.SecurityResourceRole)
     */
    @Override
    public void assertUserCanAddResourceToTeam(SecurityUser user,
                                               SecurityResource resource,
                                               TeamSpace team,
                                               SecurityResourceRole role)
    throws AirSecurityException {

        // If TeamSpace is system, short circuit
        if (TeamSpace.isSystem(team)) {
            // Membership in a system team needs no permission, so this test comes before any
            // lookup.
            return;
        }

        // Short circuit if user has "admin" permissions
        Action securityAdminAction =
            SecurityConfiguration.getInstance().getSecurityAdminAction();
        // Authority is asked about the admin action without being passed the user argument. The
        // user is only used for the team lookup below.
        if (Authority.getInstance().hasPermission(securityAdminAction)) {
            return;
        }

        // If new object and user has permission for create with team assignment -> short circuit
        if (resource.isNew() &&
                SecuritySchemaHelper.getInstance().userHasCreateWithTeamAssignment()) {
            // When this permission is held, an unsaved resource may be placed on any team,
            // including one the user does not belong to.
            return;
        }

        // Get all the teams in which the user is a member from the database.
        List<TeamSpace> userTeams = FactoryLookup.getTeamFactory()
                                                 .getAllTeamsForUser(user);
        // Memberships are loaded from the team factory on every call, and contains depends on
        // TeamSpace equality.
        if (userTeams.contains(team)) {
            // If modifying an existing object, the user must have "manage teams" rights to do so.
            if (!resource.isNew()) {
                // A new resource on one of the user's teams passes without this. An existing
                // resource also needs its type's manage-teams action, and assertAction decides the
                // outcome.
                Action manageTeamMappingsAction =
                    resource.getResourceType().getManageTeamsAction();
                SecuritySchemaHelper.getInstance().assertAction(manageTeamMappingsAction);
            }
        } else {
            // Reached for any team the user is not a member of once none of the early exits
            // applied. The message names the team.
            throw new AirSecurityException("User does not have correct permissions for adding"
                    + " resource to Team " + team.getName());
        }
    }


    /**
     * @see com.torrotix.security.SecurityPolicy#assertUserCanRemoveResourceFromTeam(com.torrotix.security.SecurityUser, com.torrotix.security.SecurityResource, com.torrotix.security.TeamSpace, com.torrotix.security.SecurityResourceRole)
     */
    @Override
    public void assertUserCanRemoveResourceFromTeam(SecurityUser user,
                                                    SecurityResource resource,
                                                    TeamSpace team,
                                                    SecurityResourceRole role)
    throws AirSecurityException {
        // Same permissions apply for removing vs adding.
        assertUserCanAddResourceToTeam(user, resource, team, role);
    }

    /**
     * Asserts that the user may view the given resource.
     * @param user the user to check access for
     * @param resource the resource that the user would like to view
     */
    @Override
    public void assertUserCanViewResource(SecurityUser user, SecurityResource resource) throws AirSecurityException {
        Check.nonNull(resource, "resource");
        // Users flagged with all permissions pass before the nobody check and before the resource
        // type is consulted.
        if(user != null && SecurityConfiguration.getInstance().isUserWithAllPermissions(user.getId())) {
            return;
        }
        // isNobody is also true for a null user, so an unbound caller is refused here.
        if(UserLookup.isNobody(user)) {
            throw new AirSecurityException("User does not have permission to view any resources. (%s, %s)", user == null ? null : user.getName(), resource.getId());
        }
        //admin can view anything
        Action securityAdminAction = SecurityConfiguration.getInstance().getSecurityAdminAction();
        // The admin action is null-checked here, so a configuration without one just skips this
        // shortcut.
        if (securityAdminAction != null && Authority.getInstance().hasPermission(securityAdminAction)) {
            return;
        }

        //need view action
        Action readAction = resource.getResourceType().getReadAction();
        // A resource type with no read action is viewable by every user who got past the nobody
        // check.
        if(readAction == null) {
            return;
        }
        //check mapping tables
        boolean securityOK =
            FactoryLookup.getUserFactory().checkUserAccess(user, readAction, resource);

        // Example: a user who lacks the type's read action on the resource gets false from
        // checkUserAccess and this exception, with the user name and resource id in the message.
        if (!securityOK) {
            throw new AirSecurityException("User does not have permission to view given resource. (%s, %s)", user.getName(), resource.getId());
        }
    }
}
