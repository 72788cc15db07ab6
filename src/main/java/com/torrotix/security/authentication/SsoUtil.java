/*
 * Gets or creates the local user for a single-sign-on login, copies the name and email onto it,
 * and syncs its group memberships with what each authorization realm reports. createUserAsNeeded
 * does the lookup or creation, then calls updateUser. updateUser asks every authorization realm of
 * the authentication realm for the user's groups, adds any missing memberships, and removes
 * memberships in those realms that were not reported. Group changes are saved through the shared
 * transaction manager's session. The type string is used only in log messages.
 */
package com.torrotix.security.authentication;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.persistence.hibernate.TxManagerReference;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authentication.sso.SingleSignOnLoginModule;
import com.torrotix.security.authorization.AuthorizationModule;
import com.torrotix.security.persistence.UserFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.callback.Callback;
import javax.security.auth.login.LoginException;

import org.apache.log4j.Logger;

public class SsoUtil {

    /**
     * The logger is registered under SingleSignOnLoginModule, so this class's messages appear in
     * that module's log category.
     */
    private static final Logger log = Logger.getLogger(SingleSignOnLoginModule.class);
    /**
     * Group changes are saved through this session; committing them is left to the caller's
     * transaction.
     */
    private final TxManagerReference txman = UDTxManagerReference.INSTANCE;
    private String type;

    public SsoUtil(String type) {
        this.type = type;
    }

    /**
     * Returns the stored user, creating it first when the realm has no user by that name, and
     * always syncs its groups before returning.
     */
    public SecurityUser createUserAsNeeded(AuthenticationRealm realm, String userName, String name, String email, Map<String, Callback[]> authorizationCallbacks) throws LoginException {
        SecurityUser user = null;
        UserFactory manager = FactoryLookup.getUserFactory();

        if (!manager.userExists(realm, userName, false)) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Creating user: realm={%s} userName={%s}", realm, userName));
            }
            try {
                if (log.isDebugEnabled()) {
                    log.debug("Creating " + this.type + " user '" + userName + "'.");
                }
                user = manager.createUser(realm, userName, null);
            }
            catch (AirSecurityException e) {
                // Creation failures are converted to LoginException so a JAAS login module can
                // throw them directly; only the message is carried over.
                throw new LoginException(e.getMessage());
            }
        }
        else {
            user = manager.getUserByName(realm, userName);
            if (user == null) {
                // The user was reported as existing but could not be loaded; the login fails
                // instead of creating a duplicate.
                throw new LoginException("Inconsistent persistence of user '" + userName + "'. User was found but user "
                    + "object could not be retrieved. Please try authentication again.");
            }

            if (log.isDebugEnabled()) {
                log.debug(this.type + " user '" + user.getName() + "' already exists as GUID '" + user.getId() + "'.");
            }
        }

        // A non-null name always replaces the stored one. A null name only overwrites an empty
        // one, so a stored "Ann" with a null name stays "Ann", while a new name "Bob" replaces it.
        // Email follows the same rule.
        if (name != null || user.getActualName() == null) {
            user.setActualName(name);
        }
        if (email != null || user.getEmail() == null) {
            user.setEmail(email);
        }

        updateUser(realm, user, authorizationCallbacks);

        return user;
    }

    /**
     * Groups the user currently belongs to start as candidates for removal. Each group reported by
     * an authorization realm is taken off that list and joined. Whatever remains is dropped, but
     * only for groups in this realm's authorization realms; groups from other realms are never
     * touched.
     */
    public void updateUser(AuthenticationRealm realm, SecurityUser user, Map<String, Callback[]> authorizationCallbacks) {
        String userName = user.getName();

        List<Group> extraGroups = FactoryLookup.getGroupFactory().getGroupsForUser(user);
        Set<AuthorizationRealm> authorizationRealms = realm.getAuthorizationRealms();
        for (AuthorizationRealm authorizationRealm : authorizationRealms) {
            // Callbacks are looked up by the authorization realm's id; if none are registered,
            // null is passed to the module.
            Group[] groups = getUserGroups(authorizationRealm, user, userName, authorizationCallbacks.get(authorizationRealm.getId()));
            if (groups != null) {
                for (Group group : groups) {
                    if (log.isDebugEnabled()) {
                        log.debug("User " + user.getName() + " should be in group " + group.getName());
                    }
                    if (extraGroups != null) {
                        // Removing a reported group here keeps it from being dropped in the
                        // cleanup pass below; this relies on Group equality.
                        extraGroups.remove(group);
                    }
                    // The group is saved only when addUser returns true, so groups the user
                    // already belongs to cause no update.
                    if (group.addUser(user)) {
                        if (log.isDebugEnabled()) {
                            log.debug("Added " + this.type + " user '" + user.getName() + "' to group '" + group.getName() + "'.");
                        }
                        txman.getSession().update(group);
                    }
                }
            }
            else if (extraGroups != null) {
                // The lookup failed, so the user's current groups of this realm are kept.
                extraGroups.removeIf(group -> authorizationRealm.equals(group.getAuthorizationRealm()));
            }
        }

        if (extraGroups != null) {
            for (Group group : extraGroups) {
                // Leftover groups are removed only when they belong to one of this realm's
                // authorization realms.
                if (authorizationRealms.contains(group.getAuthorizationRealm())) {
                    if (log.isDebugEnabled()) {
                        log.debug("User " + user.getName() + " is being removed from group " + group.getName());
                    }
                    group.removeUser(user);
                    txman.getSession().update(group);
                }
            }
        }
    }

    public void setLastLoginDate(SecurityUser user) {
       // The current wall-clock time is recorded in milliseconds.
       FactoryLookup.getUserFactory().setLastLoginDate(user, System.currentTimeMillis());
    }

    /**
     * Any Throwable from the authorization module is caught, logged only at debug level, and
     * turned into null, so updateUser leaves the user's groups of that authorization realm as they
     * are.
     */
    private Group[] getUserGroups(AuthorizationRealm authorizationRealm, SecurityUser user, String userName, Callback[] callbacks) {
        try {
            Map<String, Object> context = new HashMap<String, Object>();
            // The user name is passed to the authorization module under the context key
            // "UserName".
            context.put("UserName", userName);

            AuthorizationModule authorizationModule = authorizationRealm.newAuthorizationModule();
            return authorizationModule.getUserGroups(user, authorizationRealm, context, callbacks);
        }
        catch (Throwable t) {
            if (log.isDebugEnabled()) {
                StringBuilder message = new StringBuilder();
                message.append("Error getting user groups for ");
                message.append(user.getName());
                message.append(" and authorization realm ");
                message.append(authorizationRealm.getName());
                message.append(".");
                log.debug(message.toString(), t);
            }
        }
        return null;
    }
}
