/*
 * Creates security resources for secured object classes and links them to teams, with a list of
 * roles per team. Every public creation path ends in the five-argument createResourceWithTeams.
 * That method validates the name, optionally runs create-permission checks, creates the resource
 * through the SecurityResourceFactory and then adds each role through the TeamFactory. The
 * team-to-role map comes from the current user's default teams, from explicit ResourceForTeam
 * mappings, from an existing resource, or is left empty. The SecuritySchemaHelper is fetched from
 * its supplier on each use rather than held.
 */
package com.torrotix.ds.persistence;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.util.Validate;
import com.torrotix.ds.util.WildcardToPattern;
import com.torrotix.security.Action;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public abstract class AbstractSecurityResourceFactory {

    public static final String UUID_PATTERN = "________-____-____-____-____________";
    
    private final SecurityResourceFactory securityResourceFactory;
    private final TeamFactory teamFactory;
    private final Supplier<SecuritySchemaHelper> securitySchemaHelper;

    protected AbstractSecurityResourceFactory(
        SecurityResourceFactory srFactory,
        TeamFactory tFactory,
        Supplier<SecuritySchemaHelper> securitySchemaHelper)
    {
        this.securityResourceFactory = srFactory;
        // Each getClass() call throws NullPointerException when its argument is null, so
        // construction fails if any dependency is missing.
        srFactory.getClass();
        this.teamFactory = tFactory;
        tFactory.getClass();
        this.securitySchemaHelper = securitySchemaHelper;
        securitySchemaHelper.getClass();
    }

    /**
     * Groups mappings by team, keeping each role only once per team and in first-seen order. A
     * role listed twice for the same team is added a single time.
     */
    protected Map<TeamSpace, List<SecurityResourceRole>> getTeamSpaceListMap(List<ResourceForTeam> mappings) {
        Map<TeamSpace, List<SecurityResourceRole>> teamRoleMappings = new HashMap<>();
        for (ResourceForTeam mapping : mappings) {
            TeamSpace teamSpace = mapping.getTeamSpace();
            SecurityResourceRole resourceRole = mapping.getResourceRole();
            List<SecurityResourceRole> rolesForTeam = teamRoleMappings.computeIfAbsent(teamSpace, k -> new ArrayList<>());
            if (!rolesForTeam.contains(resourceRole)) {
                rolesForTeam.add(resourceRole);
            }
        }
        return teamRoleMappings;
    }

    /**
     * Creates a resource with the default team list from the security settings.
     */
    public SecurityResource createResourceForSecuredWithDefaultTeams(Class<? extends UDSecured> securedClass, String name) {
        return createResourceForSecuredWithDefaultTeams(securedClass, name, false);
    }

    /**
     * Administrators get an empty map, so their resource is linked to no team. Other users get
     * their default teams for this resource type, selected according to isFromTemplate.
     */
    public SecurityResource createResourceForSecuredWithDefaultTeams(Class<? extends UDSecured> securedClass, String name, boolean isFromTemplate) {
        Map<TeamSpace, List<SecurityResourceRole>> teamRoleMappings = new HashMap<>();
        if (!UserLookup.isAdmin(UserLookup.getUser())) {
            SecurityResourceType resourceType =
                this.securitySchemaHelper.get()
                    .getResourceTypeForSecuredClass(securedClass);
            teamRoleMappings =
                this.securitySchemaHelper
                    .get()
                    .getDefaultTeamsForUserAndType(resourceType, isFromTemplate);
            // An empty default set falls back to a single null role on the System Team. That entry
            // reaches the permission checks, but createResourceWithTeams never links System Team
            // entries, so no role is added for it.
            if (teamRoleMappings.isEmpty()) {
                // there are no default teams, just use the System Team
                TeamSpace systemTeam = this.teamFactory.getSystemTeam();
                teamRoleMappings.put(systemTeam, Collections.singletonList(null));
            }
        }
        return createResourceWithTeams(securedClass, name, teamRoleMappings, isFromTemplate, false);
    }

    /**
     * Asserts that the secured class may be created without teams, then creates it with an empty
     * map and skipPermissionCheck set, so the team-based create check is not run.
     */
    public SecurityResource createResourceForSecuredWithoutTeams(Class<? extends UDSecured> securedClass, String name) {
        Map<TeamSpace, List<SecurityResourceRole>> teamRoleMappings = new HashMap<>();
        this.securitySchemaHelper.get().assertCreateActionWithoutTeams(securedClass);
        return createResourceWithTeams(securedClass, name, teamRoleMappings, false, true);
    }

    public SecurityResource createResourceWithTeams(Class<? extends UDSecured> securedClass, String name, List<ResourceForTeam> mappings) {
        Map<TeamSpace, List<SecurityResourceRole>> teamRoleMappings = getTeamSpaceListMap(mappings);
        return createResourceWithTeams(securedClass, name, teamRoleMappings);
    }

    public SecurityResource createResourceWithTeams(Class<? extends UDSecured> securedClass, String name, Map<TeamSpace, List<SecurityResourceRole>> teamRoleMappings) {
        return createResourceWithTeams(securedClass, name, teamRoleMappings, false, false);
    }
    
    /**
     * Copies the existing resource's team-role links onto the new resource, going through the
     * normal non-template permission check.
     */
    public SecurityResource createResourceWithTeamsFromExisting(Class<? extends UDSecured> securedClass, String name, SecurityResource existingResource) {
        return createResourceWithTeams(securedClass, name, getTeamRoleMappings(existingResource));
    }

    public Map<TeamSpace, List<SecurityResourceRole>> getTeamRoleMappings(SecurityResource existingResource) {
        // A null resource throws TranslatableException before any lookup is made.
        if (existingResource == null) {
            throw new TranslatableException("Requires an existing resource; cannot get team mapping for null");
        }
        Map<TeamSpace, List<SecurityResourceRole>> teamRoleMappings = new HashMap<>();
        List<ResourceForTeam> rftList = securityResourceFactory.getResourceTeamMappings(existingResource);
        // Unlike getTeamSpaceListMap, this loop keeps repeated roles for a team: every mapping row
        // appends its role.
        for (ResourceForTeam rft : rftList) {
            TeamSpace ts = rft.getTeamSpace();
            List<SecurityResourceRole> srrList = teamRoleMappings.get(ts);
            if (srrList == null) {
                srrList = new ArrayList<>();
                teamRoleMappings.put(ts, srrList);
            }
            srrList.add(rft.getResourceRole());
        }
        return teamRoleMappings;
    }

    /**
     * @param teamRoleMappings
     *      Roles to add the new resource to, per team. Entries for the
     *      System Team are not linked; every role must belong to the
     *      resource type of the secured class.
     */
    public SecurityResource createResourceWithTeams(Class<? extends UDSecured> securedClass, String name, Map<TeamSpace, List<SecurityResourceRole>> teamRoleMappings, boolean isFromTemplate, boolean skipPermissionCheck) {
        // The name must be 1 to 255 characters long. This check runs before any permission check
        // or creation.
        Validate.checkStringLength(name, 1, 255, "name");

        // Permission checks run only when skipPermissionCheck is false and the class has a create
        // action. A class without a create action is created with no check here.
        if(!skipPermissionCheck && createPermissionExistsForSecured(securedClass)) {
            if(isFromTemplate)
                checkCreateFromTemplatePermissions(securedClass, teamRoleMappings);
            else
                checkCreatePermissions(securedClass, teamRoleMappings);
        }

        SecurityResourceType type =
                this.securitySchemaHelper.get()
                    .getResourceTypeForSecuredClass(securedClass);

        // The resource exists from this point on. The team links below are added to it one role at
        // a time.
        SecurityResource result = securityResourceFactory.createResource(type, name);

        for (TeamSpace team : teamRoleMappings.keySet()) {
            // System Team keys are passed over entirely, together with their roles.
            if (!TeamSpace.isSystem(team)) {
                List<SecurityResourceRole> rolesForResourceOnTeam = teamRoleMappings.get(team);
                for (SecurityResourceRole role : rolesForResourceOnTeam) {
                    // A null role skips the type check and is still passed to
                    // addResourceRoleForResourceToTeam. A non-null role belonging to another
                    // resource type throws a 500 response carrying a plain-text translated
                    // message.
                    if (role != null && !type.equals(role.getResourceType())) {
                        throw new WebApplicationException(
                            Response
                                .status(500)
                                .entity(
                                    TranslateUtil
                                        .i18n(
                                            "Object of %1 could not be created with role of %2", //$NON-NLS-1$
                                            type,
                                            role.getResourceType()))
                                .type(MediaType.TEXT_PLAIN_TYPE)
                                .build());
                    }
                    this.teamFactory.addResourceRoleForResourceToTeam(role, result, team);
                }
            }
        }

        return result;
    }

    public Pattern getRegexPatternForWildcardExpression(String expression, boolean match, int flags) {
        // Delegates directly to WildcardToPattern.compile with the same three arguments.
        return WildcardToPattern.compile(expression, match, flags);
    }
    
    protected SecurityResourceFactory getSecurityResourceFactory() {
        return this.securityResourceFactory;
    }
    
    protected TeamFactory getTeamFactory() {
        return this.teamFactory;
    }

    private boolean createPermissionExistsForSecured(Class<? extends UDSecured> securedClass) {
        // A null create action means the schema defines none for this class, so no
        // create-permission check applies.
        Action createAction = this.securitySchemaHelper.get().getCreateActionForSecuredClass(securedClass);

        if(createAction != null) {
            return true;
        }
        return false;
    }

    private void checkCreatePermissions(Class<? extends UDSecured> securedClass, Map<TeamSpace, List<SecurityResourceRole>> teamRoleMappings) {
        securitySchemaHelper.get().assertUserCanCreate(securedClass, teamRoleMappings);
    }

    private void checkCreateFromTemplatePermissions(Class<? extends UDSecured> securedClass, Map<TeamSpace, List<SecurityResourceRole>> teamRoleMappings) {
        securitySchemaHelper.get().assertUserCanCreateFromTemplate(securedClass, teamRoleMappings);
    }
}
