/*
 * Manages security users through the Hibernate session supplied by BaseFactory. It looks users up
 * by id, name, email, realm, role, team and auth token; creates, deletes and ghosts them; updates
 * passwords, login dates, IP addresses and failed-attempt counters; and answers permission checks.
 * Single access checks consult a per-session UserCache before running a criteria query built by
 * SecurityResourceFactory, and bulk checks feed their results into the same cache. Operations that
 * change users first assert that the current user may manage security and record success or
 * failure through SecurityAuditHelper. Counters and columns are often changed by direct update
 * queries, after which the in-memory user is refreshed through its transient setters so it matches
 * the database row.
 */
package com.torrotix.security.persistence;

import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.ds.persistence.HBCompatUtil;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.subsys.deploy.config.pipeline.PipelineFactory;
import com.torrotix.ds.util.NetUtils;
import com.torrotix.persistence.hibernate.SessionLocal;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.persistence.hibernate.TxManagerReference;
import com.torrotix.security.Action;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthToken;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.GroupRoleForTeam;
import com.torrotix.security.NamedComparator;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityAuditHelper;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityPolicy;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.UserRoleForTeam;
import com.torrotix.security.rest.user.UserResource;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.TypedQuery;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.Session;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.type.StringType;

/**
 * Every query runs on the session returned by getSession(), so each method needs an open session
 * from BaseFactory. Lookups that return "active" users filter on ghostedDate = 0 and isSystem =
 * false.
 */
public class UserFactory extends BaseFactory {
    
    private static final Logger log = Logger.getLogger(UserFactory.class);

    /**
     * One minute in milliseconds (60 * 1000 = 60000). It is the throttle window for writing
     * last-login dates, used both in setLastLoginDate and in the conditional update query.
     */
    private static final int ONE_MINUTE = 60 * 1000;

    /**
     * When getUserByNameAndPassword receives this exact name, it treats the password argument as
     * auth token JSON and resolves the user through getUserByAuthToken instead of checking a
     * password.
     */
    public static final String AUTH_TOKEN_USER = "PasswordIsAuthToken";
    
    private final PipelineFactory pipelineFactory;
    private final AuthTokenFactory authTokenFactory;
    private final GroupFactory groupFactory;
    private final SecurityResourceFactory securityResourceFactory;
    /**
     * Holds per-session access-check results. checkUserAccess and checkUserActions write to it,
     * and invalidateUserCache clears it.
     */
    private final UserCache userCache;
    private final UserLookupWrapper userLookup;
    private final TeamFactory teamFactory;
    
    /**
     * Wraps a SessionLocal so that each session gets its own UserAccessCheckCache. Cached answers
     * therefore last only for that session. Reads report null when no session is active, so
     * callers fall back to querying.
     */
    private static final class UserCache {
        private final SessionLocal<UserAccessCheckCache> userAccessCheckCache;

        /**
         * Cache key for one access decision. Equality compares user and action with equals but
         * compares the resource only by id, so two resource instances with the same id share one
         * cache entry.
         */
        private static final class UserActionAndResourceKey {
            SecurityUser user;
            Action action;
            SecurityResource resource;
            
            @Override
            public int hashCode() {
                // Hashes the resource id rather than the resource object, which keeps hashCode
                // consistent with equals.
                return Objects.hash(action, resource.getId(), user);
            }
            
            @Override
            public boolean equals(Object obj) {
                if (obj instanceof UserActionAndResourceKey) {
                    UserActionAndResourceKey other = (UserActionAndResourceKey) obj;
                    return user.equals(other.user) &&
                            action.equals(other.action) &&
                            resource.getId().equals(other.resource.getId());
                }
                    
                return false;
            }

            /**
             * All three parts are required. A null argument throws NullPointerException from the
             * constructor, so no half-filled key ever reaches the map.
             */
            public UserActionAndResourceKey(SecurityUser user, Action action, SecurityResource resource) {
                this.user = user;
                Objects.requireNonNull(user);
                this.action = action;
                Objects.requireNonNull(action);
                this.resource = resource;
                Objects.requireNonNull(resource);
            }
        }
        
        /**
         * Per-session map from user/action/resource to the boolean outcome. get and put are
         * synchronized because the HashMap is not thread-safe, and more than one thread may reach
         * the same session's instance.
         */
        private static final class UserAccessCheckCache {
            private Map<UserActionAndResourceKey, Boolean> cache;
            
            public UserAccessCheckCache() {
                cache = new HashMap<>();
            }
            
            /**
             * Returns null when the triple was never stored. This is how callers tell "unknown"
             * apart from a cached false.
             */
            public synchronized Boolean get(SecurityUser user, Action action, SecurityResource resource) {
                return cache.get(new UserActionAndResourceKey(user, action, resource));
            }
            
            public synchronized void put(SecurityUser user, Action action, SecurityResource resource, boolean result) {
                cache.put(new UserActionAndResourceKey(user, action, resource), result);
            }
        }

        /**
         * The anonymous subclass supplies an empty cache the first time get() is called for a
         * session. The TxManagerReference tells SessionLocal which transaction manager scopes the
         * value.
         */
        public UserCache(TxManagerReference ref) {
            userAccessCheckCache = new SessionLocal<UserAccessCheckCache>(ref) {
                @Override
                protected UserAccessCheckCache initialValue() {
                    return new UserAccessCheckCache();
                }
            };
        }
        
        /**
         * Returns null both when no session is active and when the triple has not been cached yet.
         * Any non-null value is the stored outcome and is used without querying.
         */
        public Boolean checkUserAccess(SecurityUser user, Action action, SecurityResource resource) {
            if (userAccessCheckCache.isActive()) {
                return userAccessCheckCache.get().get(user, action, resource);
            }
            
            return null;
        }
        
        /**
         * Stores into the current session's cache, which SessionLocal creates through initialValue
         * on first use.
         */
        public void putUserAccess(SecurityUser user, Action action, SecurityResource resource, boolean result) {
            userAccessCheckCache.get().put(user, action, resource, result);
        }
        
        /**
         * Drops the whole per-session cache so that later checks query the database again. It does
         * nothing when no session is active.
         */
        public void invalidate() {
            if (userAccessCheckCache.isActive()) {
                userAccessCheckCache.remove();
            }
        }
        
    }

    /**
     * Every collaborator is required, and each null check throws NullPointerException before
     * construction finishes.
     */
    public UserFactory(PipelineFactory pipelineFactory, AuthTokenFactory authTokenFactory,
            GroupFactory groupFactory, SecurityResourceFactory securityResourceFactory, UserLookupWrapper userLookup, TeamFactory teamFactory) {
        this.pipelineFactory = pipelineFactory;
        Objects.requireNonNull(pipelineFactory);
        this.authTokenFactory = authTokenFactory;
        Objects.requireNonNull(authTokenFactory);
        this.groupFactory = groupFactory;
        Objects.requireNonNull(groupFactory);
        this.securityResourceFactory = securityResourceFactory;
        Objects.requireNonNull(securityResourceFactory);
        this.userLookup = userLookup;
        Objects.requireNonNull(userLookup);
        this.teamFactory = teamFactory;
        Objects.requireNonNull(teamFactory);
        // The method reference is passed as the TxManagerReference. The cache therefore asks this
        // factory for its transaction manager each time it needs one, rather than capturing one at
        // construction.
        userCache = new UserCache(this::getTxManager);
    }
    


    /**
     * Deletes the specified user if they're deletable and the caller is a
     * user administrator.
     *
     * @param user the user to be deleted; may not be <code>null</code>.
     *
     * @throws NullPointerException
     *             if <code>user</code> is <code>null</code>.
     * @throws AirSecurityException
     *             if the current user isn't the administrator or there's a DB issue.
     * @throws AirSecurityException
     *             if the <code>user</code> isn't a deletable user.
     */
    public void deleteUser(SecurityUser user)
            throws AirSecurityException {
        // Steps run in order: null check, deletability check, permission check, removal of the
        // user's team roles, pipeline cleanup, row deletion, then the success audit.
        if (user == null) {
           throw new NullPointerException("User is required.");
        }

        // This check runs before the permission check. An undeletable user is therefore refused
        // without any audit entry.
        if (!SecurityConfiguration.getInstance().isDeletable(user.getId())) {
            throw new AirSecurityException("User '%s' cannot be deleted from the database.", user.getName());
        }

        try {
            (new SecurityHelper()).assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException e) {
            // The failure is audited before the exception is rethrown, so refused attempts are
            // recorded.
            SecurityAuditHelper.saveDeleteAuditEntry("Failure", SecurityUser.class, user.getName(), user.getId());
            throw e;
        }

        // Loads each UserRoleForTeam row for the user and deletes it through the session, so no
        // team-role row is left pointing at the deleted user. ghostUser does the same job with one
        // bulk HQL delete.
        Criteria deleteUserRoleForTeamsCriteria = getSession().createCriteria(UserRoleForTeam.class);
        deleteUserRoleForTeamsCriteria.add(Restrictions.eq("user", user));
        List<UserRoleForTeam> deleteUserRoleForTeamsList = deleteUserRoleForTeamsCriteria.list();
        for (UserRoleForTeam urft : deleteUserRoleForTeamsList) {
            getSession().delete(urft);
        }

        // Clears the user from pipelines before the user row is removed.
        pipelineFactory.unsetUser(user);

        // delete the user
        getSession().delete(user);

        SecurityAuditHelper.saveDeleteAuditEntry("Success", SecurityUser.class, user.getName(), user.getId());
    }


/**
 * Convenience method for {@link #deleteUser(SecurityUser)}.
 *
 * @param name
 *            the user's name; may not be <code>null</code>.
 * @throws NullPointerException
 *             if <code>name</code> is <code>null</code>.
 * @throws AirSecurityException
 *             if the current user isn't the administrator or there's a DB issue.
 */
    public void deleteUser(String name, AuthenticationRealm realm)
            throws AirSecurityException {
        // getUserByName returns null for an unknown name in the realm. deleteUser then throws
        // NullPointerException("User is required.").
        deleteUser(getUserByName(realm, name));
    }



    /**
     * Returns active, non-system users. DISTINCT_ROOT_ENTITY collapses duplicate root rows that
     * joins can produce. The SQL orders by name, but the list is then re-sorted with
     * NamedComparator, so the final order is the comparator's.
     */
    public List<SecurityUser> getAllUsers() {
        Criteria criteria = getSession().createCriteria(SecurityUser.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("isSystem", Boolean.FALSE));
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        criteria.addOrder(org.hibernate.criterion.Order.asc("name"));

        List<SecurityUser> result = criteria.list();
        Collections.sort(result, new NamedComparator());
        return result;
    }

    
    /**
     * Parses the JSON; "token" is required, while "sysUser" and "host" are optional. The token's
     * user is returned only if the host, system-user and expiry checks all pass; otherwise, or
     * when the token is unknown, the result is null.
     */
    public SecurityUser getUserByAuthToken(String tokenJson) {
        SecurityUser user = null;
        String token = null;
        JSONObject json = null;

        try {
            json = new JSONObject(tokenJson);
            token = json.getString("token");
        }
        catch (JSONException e) {
            // Malformed JSON or a missing "token" field raises IllegalArgumentException instead of
            // returning null.
            throw new IllegalArgumentException("Unparsable JSON sent for auth token", e);
        }

        String osUser; 
        try {
            osUser = json.getString("sysUser");
        }
        catch (JSONException e) {
            // A missing sysUser is treated the same as an empty one by the checks below.
            osUser = null;
        }

        String host;
        try {
            host = json.getString("host");
        }
        catch (JSONException e) {
            host = null;
        }

        // Returns null for an unknown token, in which case the method returns null.
        AuthToken authToken = authTokenFactory.getAuthTokenByToken(token);
        if (authToken != null) {
            user = authToken.getUser();

            // Host rule. If the request gives a host and the token has a host restriction,
            // NetUtils.isIpInCidr must accept the pair. If the request gives a host but the token
            // has no restriction, the host is not checked. If the request gives no host but the
            // token is restricted, the user is rejected.
            if (host != null && host.length() != 0) {
                if (authToken.getHost() != null && authToken.getHost().length() != 0) {
                    if (!NetUtils.isIpInCidr(host, authToken.getHost())) {
                        user = null;
                    }
                }
            }
            else {
                if (authToken.getHost() != null && authToken.getHost().length() != 0) {
                    user = null;
                }
            }

            // System-user rule, stricter than the host rule. A request naming an OS user needs a
            // token with a non-empty system user equal to it exactly. A request naming none needs
            // a token with none. For example: request "build" with token "build" is kept; request
            // "build" with an empty token gives null; an empty request with token "build" gives
            // null.
            if (user != null) {
                if (osUser != null && !osUser.equals("")) {
                    if (authToken.getSystemUser() != null && !authToken.getSystemUser().equals("")) {
                        if (!authToken.getSystemUser().equals(osUser)) {
                            user = null;
                        }
                    }
                    else {
                        user = null;
                    }
                }
                else {
                    if (authToken.getSystemUser() != null && !authToken.getSystemUser().equals("")) {
                        user = null;
                    }
                }
            }

            // Expiry is checked independently of the other rules and always applies. Because the
            // comparison is strictly greater, a token whose expiration equals the current
            // millisecond is still accepted.
            if (System.currentTimeMillis() > authToken.getExpiration()) {
                user = null;
            }
        }

        return user;
    }


    /**
    *   Finds a user by email address.  If more than one user uses this 
    *      email address this method returns the first one found.
    */
    public SecurityUser getUserByEmail(String email) {
        // The email match ignores case. Results are ordered by name and limited to one row, so
        // several matching users yield the first by name, and uniqueResult never sees more than
        // one row.
        if (email == null) {
            throw new IllegalArgumentException("email is required");
        }

        Criteria criteria = getSession().createCriteria(SecurityUser.class);
        criteria.add(Restrictions.eq("email", email).ignoreCase());
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("isSystem", Boolean.FALSE));
        criteria.addOrder(org.hibernate.criterion.Order.asc("name"));
        criteria.setMaxResults(1);
        return (SecurityUser) criteria.uniqueResult();
    }
    
    /**
     * Same filters as getUserByEmail but returns every active match, in no particular order.
     */
    public List<SecurityUser> getAllUsersWithEmail(String email) {
        if (email == null) {
            throw new IllegalArgumentException("email is required");
        }

        Criteria criteria = getSession().createCriteria(SecurityUser.class);
        criteria.add(Restrictions.eq("email", email).ignoreCase());
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("isSystem", Boolean.FALSE));
        return criteria.list();
    }

    /**
     * session.get returns null when no row has this id. No ghost or system filter applies, so
     * ghosted and system users are returned too.
     */
    public SecurityUser getUserById(String id) {
        if (id == null) {
            throw new NullPointerException("id");
        }

        return getSession().get(SecurityUser.class, id);
    }

/**
*   Finds a user by name and auth realm. The name match is case-insensitive.
*/
    public SecurityUser getUserByName(AuthenticationRealm authenticationRealm, String name) {
        if (name == null) {
            throw new NullPointerException("name");
        }

        Criteria criteria = getSession().createCriteria(SecurityUser.class);
        criteria.add(Restrictions.eq("authenticationRealm", authenticationRealm));
        criteria.add(Restrictions.eq("name", name).ignoreCase());
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("isSystem", Boolean.FALSE));
        criteria.setMaxResults(1);
        return (SecurityUser) criteria.uniqueResult();
    }
    /**
     * Returns the user with the given name.
     * Will return the user with the name from the highest priority auth realm,
     * or null if no such user exists
     * @param name the unique user name.
     *
     * @return the user with the given name.
     */
    public SecurityUser getUserByName(String name) {
        SecurityUser result = null;
        if (name == null) {
            throw new NullPointerException("name");
        }

        Criteria criteria = getSession().createCriteria(SecurityUser.class);
        criteria.add(Restrictions.eq("name", name).ignoreCase());
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("isSystem", Boolean.FALSE));
        
        criteria.setFetchMode("authenticationRealm",FetchMode.JOIN);
        
        List<SecurityUser> resultList = criteria.list();
        // Keeps the user whose realm has the lowest sortOrder. For example, with realms of
        // sortOrder 2 and 1, the user in the sortOrder-1 realm wins. Because the comparison is <=,
        // a tie goes to whichever user appears later in the result list. An empty result leaves
        // null.
        Integer minimumOrder = Integer.MAX_VALUE;
        for(SecurityUser user : resultList) {
            if(user.getAuthenticationRealm().getSortOrder()<=minimumOrder) {
                minimumOrder = user.getAuthenticationRealm().getSortOrder();
                result = user;
            }
        }
        
        return result;
    }


    /**
     * Returns the user with the given name and password.
     * @param authenticationRealm the auth realm to use
     * @param name the unique user name.
     * @param password the user password.
     *
     * @return the user with the given name and password. Returns <code>null</code> if the name and password don't match.
     *
     * @throws GeneralSecurityException
     *              if the password can't be hashed.
     */
    public SecurityUser getUserByNameAndPassword(AuthenticationRealm authenticationRealm, String name, String password)
            throws GeneralSecurityException {
        SecurityUser user = null;

        /**
         * For the auth token user name, the password holds the auth token JSON.
         */
        if (AUTH_TOKEN_USER.equals(name)) {
            String authToken = password;
            user = getUserByAuthToken(authToken);
        } else {
            // Uses the realm-specific, case-insensitive lookup, so the realm restricts which
            // account the password is checked against.
            SecurityUser userToCheck = getUserByName(authenticationRealm, name);

            if (userToCheck != null && userToCheck.checkPassword(password)) {
                
                /*
                 * If needed, we re-encode the password, which will re-save it to the database
                 * (with the new technique)
                 */
                user = userToCheck;
                // When reencodePassword reports true, the plain password that just passed the
                // check is hashed again with CryptStringUtil and written by a native update. This
                // only happens after a successful login, because that is the only time the plain
                // password is available.
                if (user.reencodePassword()) {
                    String userId = user.getId();
                    String rehash = CryptStringUtil.hash(password);
                    updateUserPassword(userId, rehash);
                }
            }
        }

        return user;
    }


    /**
     * Ghosts the specified user if they're deletable and the caller is a
     * user administrator.
     *
     * @param user the user to be deleted; may not be <code>null</code>.
     *
     * @throws NullPointerException
     *             if <code>user</code> is <code>null</code>.
     * @throws AirSecurityException
     *             if the current user isn't the administrator or there's a DB issue.
     * @throws AirSecurityException
     *             if the <code>user</code> isn't a deletable user.
     */
    public void ghostUser(SecurityUser user)
            throws AirSecurityException {
        if (user == null) {
           throw new NullPointerException("User is required.");
        }

        if (!SecurityConfiguration.getInstance().isDeletable(user.getId())) {
            throw new AirSecurityException("User '%s' cannot be deleted from the database.", user.getName());
        }

        try {
            (new SecurityHelper()).assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException e) {
            SecurityAuditHelper.saveDeleteAuditEntry("Failure", SecurityUser.class, user.getName(), user.getId());
            throw e;
        }

        // One bulk HQL delete runs in the database without loading the UserRoleForTeam rows into
        // the session.
        Query<?> deleteUserRoleForResource =
                getSession().createQuery("delete from UserRoleForTeam u2t where u2t.user = :user");
        deleteUserRoleForResource.setParameter("user", user);

        deleteUserRoleForResource.executeUpdate();
        // Group membership is removed only the first time a user is ghosted.
        if (!user.isGhosted()) {
            removeUserFromAllGroups(user);
        }

        long ghostedDate = System.currentTimeMillis();
        updateUserGhosted(user.getId(), ghostedDate);
        // The password is cleared by native update. The security version is incremented only when
        // exactly one row was changed.
        if (updateUserPassword(user.getId(), null)) {
            incrementSecurityVersion(user);
        }
        // Mirrors the native update on the in-memory entity so that isGhosted() and the ghost
        // filters agree without reloading.
        user.setGhostedDate(ghostedDate);

        SecurityAuditHelper.saveDeleteAuditEntry("Success", SecurityUser.class, user.getName(), user.getId());
    }


    /**
     * Sets the password for a given user.
     *
     * @param user the SecurityUser for which to set the password.
     * @param password the new password.
     *
     * @throws IllegalArgumentException
     *             if <code>password</code> is <code>null</code> or empty; if user is ghosted.
     * @throws AirSecurityException
     *             if password can't be stored.
     */
    public void setUserPassword(SecurityUser user, String password)
            throws AirSecurityException {
        (new SecurityHelper()).assertCurrentUserCanManageSecurityOrIsUser(user);
        // Runs after the permission assertion, which already received the user. Checks then go in
        // order: ghosted, empty password, read-only realm, hashing, policy, and finally the write.
        Check.nonNull(user, "user");
        if (user.isGhosted()) {
            throw new IllegalArgumentException("User is ghosted.");
        }
        if (StringUtil.isEmpty(password)) {
            throw new IllegalArgumentException("Password is required.");
        }
        if (user.getAuthenticationRealm().isReadOnly()) {
            throw new AirSecurityException(
                    "User's authentication realm is read-only. Password can not be changed.");
        }

        // Any hashing failure is wrapped in AirSecurityException, so callers see one exception
        // type.
        String encryptedPassword = null;
        try {
            encryptedPassword = CryptStringUtil.hash(password);
        }
        catch (Exception e) {
            throw new AirSecurityException("Could not encrypt password", e);
        }

        // The policy sees the plain password, not the hash, so it can check length and content.
        assertUserPasswordIsAcceptable(user, password);
        // updateUserPassword returns false when no row has this id, for example for a user that
        // was never saved. The security version is incremented only after a successful write.
        if (!updateUserPassword(user.getId(), encryptedPassword)) {
            throw new AirSecurityException("User password not updated. User not found.");
        }
        incrementSecurityVersion(user);
    }

    /**
     * Checks the given password against the security policy, if one is configured.
     * A <code>null</code> password is not checked.
     */
    private void assertUserPasswordIsAcceptable(SecurityUser user, String password) {
        // With no policy configured, every non-empty password is accepted. A null password is
        // never checked.
        SecurityPolicy policy = SecurityConfiguration.getInstance().getSecurityPolicy();
        if ((policy != null) && (password != null)) {
            policy.assertPasswordIsValid(user, password);
        }
    }


    /**
     * Indicates whether a user with the given name exists.
     *
     * @param name the user name.
     *
     * @return <code>true</code> if the user exists. Otherwise <code>false</code>.
     */
    public boolean userExists(AuthenticationRealm authenticationRealm, String name) {
        // This overload is case-sensitive, unlike getUserByName. createUserHelper uses it, so its
        // duplicate check compares names exactly.
        return userExists(authenticationRealm, name, true);
    }


    /**
     * Indicates whether a user with the given name exists.
     *
     * @param name the user name.
     * @param caseSensitive should check be case-sensitive?
     *
     * @return <code>true</code> if the user exists. Otherwise <code>false</code>.
     */
    public boolean userExists(AuthenticationRealm authenticationRealm, String name, boolean caseSensitive) {
        // Only active, non-system users count, so a ghosted user with the same name does not block
        // a new one.
        Criteria criteria = getSession().createCriteria(SecurityUser.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("isSystem", Boolean.FALSE));
        criteria.add(Restrictions.eq("authenticationRealm", authenticationRealm));
        if (caseSensitive) {
            criteria.add(Restrictions.eq("name", name));
        }
        else {
            criteria.add(Restrictions.eq("name", name).ignoreCase());
        }
        // One row is enough to decide existence, and the limit keeps uniqueResult from failing on
        // duplicates.
        criteria.setMaxResults(1);

        if (criteria.uniqueResult() != null) {
            return true;
        }

        return false;
    }


    /**
     * Adds a user to the database.
     *
     * @param name
     *            the name of the user; may not be <code>null</code>.
     * @param password
     *            the user's password; may not be <code>null</code>.
     *
     * @return the newly-created user.
     *
     * @throws AirSecurityException
     *             if the current user isn't the administrator or there's a DB
     *             issue.
     * @throws AirSecurityException
     *             if a user with <code>name</code> already exists.
     * @throws AirSecurityException
     *             if the <code>password</code> doesn't conform to expectations.
     */
    public SecurityUser createUser(AuthenticationRealm authenticationRealm, String name, String password)
            throws AirSecurityException {
       // requiresPassword is true, so the security policy checks the password before saving.
       return createUserHelper(authenticationRealm, name, true, password);
    }


    /**
     * Creates a user with no password.
     *
     * @param name the user's name.
     *
     * @return a user with no password and no ability to login. This user may be given a password later to enable login.
     */
    public SecurityUser createUserWithoutPassword(AuthenticationRealm authenticationRealm, String name) {
        // Passes an empty password and skips the policy check. The user cannot log in until
        // setUserPassword stores a real password.
        return createUserHelper(authenticationRealm, name, false, "");
    }


    private SecurityUser createUserHelper(AuthenticationRealm authenticationRealm,
                                          String name,
                                          boolean requiresPassword,
                                          String password) {
        SecurityUser user = new SecurityUser(authenticationRealm, name, password);
        name = user.getName(); /* Name could have had leading/trailing spaces removed. */

        try {
            (new SecurityHelper()).assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException e) {
            // The id is null because the user has not been saved at this point.
            SecurityAuditHelper.saveCreateAuditEntry("Failure", SecurityUser.class, name, null);
            throw e;
        }

        // Runs after the permission check, so an unauthorized caller gets the permission error
        // even when the name is taken.
        if (userExists(authenticationRealm, name)) {
            throw new AirSecurityException("User '%s' already exists in '%s'.", name, authenticationRealm.getName());
        }

        if (requiresPassword) {
            // if we were provided with a password, make sure we save a valid one
            assertUserPasswordIsAcceptable(user, password);
        }
        // otherwise, suspend judgement for now - we will provide a password later
        // if we need to.

        getSession().save(user);

        // save() has assigned the id by now, so the success audit can record it.
        SecurityAuditHelper.saveCreateAuditEntry("Success", SecurityUser.class, name, user.getId());

        return user;
    }


    /**
     * Removes the user through each Group's removeUser on the session's managed groups, and relies
     * on the session to persist the membership changes.
     */
    public void removeUserFromAllGroups(SecurityUser user) {

        // NOTE:
        // This loads all of the user's groups into memory.
        List<Group> userGroups = groupFactory.getGroupsForUser(user);

        for (Group group : userGroups) {
            group.removeUser(user);
        }

    }


    /**
     * Goes through TeamSpace.removeUserFromRole for each row rather than deleting rows directly,
     * so the team entity applies its own removal logic.
     */
    public void removeUserFromAllTeams(SecurityUser user) {
        Criteria criteria = getSession().createCriteria(UserRoleForTeam.class);
        criteria.add(Restrictions.eq("user", user));

        List<UserRoleForTeam> results = criteria.list();
        for (UserRoleForTeam userRole : results) {
            userRole.getTeamSpace().removeUserFromRole(user, userRole.getRole());
        }

    }



    /*
    In order to correctly get ALL users, we have to check for the action in the following spots:
        * sec_user_role_on_team
            * If the action's role is assigned to a user directly on a team
        * sec_group_role_on_team
            * If the action's role is assigned to a group on a team
            * Then include all the users in those groups
    The admin user is always included.
    */
    public List<SecurityUser> getAllUsersWithActions(List<String> actionIds) {
        
        
        // Collects users from two native queries into one set, which removes users found both
        // directly and through a group. Users are deduplicated by SecurityUser equality, and the
        // returned order is unspecified.
        Set<SecurityUser> result = new HashSet<>();
        
        // {h-schema} is replaced by Hibernate with the default schema. Only roles and users with
        // ghosted_date = 0 qualify.
        String sql = " select " + 
                "    distinct u.* " + 
                "from " + 
                "    {h-schema}sec_role r " + 
                "    join {h-schema}sec_role_action ra on ra.sec_role_id = r.id " + 
                "    join {h-schema}sec_user_role_on_team urt on urt.sec_role_id = ra.sec_role_id " + 
                "    join {h-schema}sec_user u on u.id = urt.sec_user_id " + 
                "where " + 
                "    r.ghosted_date = 0 " + 
                "    and u.ghosted_date = 0 " + 
                "    and ra.sec_action_id in (:actionIds)";       
        
        NativeQuery<SecurityUser> query = getSession().createNativeQuery(sql);
        // Binds the ids as a string parameter list, which expands to one placeholder per id inside
        // the IN clause.
        query.setParameterList("actionIds", actionIds, StringType.INSTANCE);
        // Maps the u.* columns onto SecurityUser entities.
        query.addEntity("u", SecurityUser.class);
        
        result.addAll(query.list());
        
        // Second query follows group role on team, then user-to-group, then user, so group members
        // gain the group's role actions.
        sql = " select " + 
                "    distinct u.* " + 
                "from " + 
                "    {h-schema}sec_role r " + 
                "    join {h-schema}sec_role_action ra on ra.sec_role_id = r.id " + 
                "    join {h-schema}sec_group_role_on_team grt on grt.sec_role_id = ra.sec_role_id " + 
                "    join {h-schema}sec_user_to_group u2g on u2g.sec_group_id = grt.sec_group_id " + 
                "    join {h-schema}sec_user u on u.id = u2g.sec_user_id " + 
                "where " + 
                "    r.ghosted_date = 0 " + 
                "    and u.ghosted_date = 0 " + 
                "    and ra.sec_action_id in (:actionIds)";        
        query = getSession().createNativeQuery(sql);
        query.setParameterList("actionIds", actionIds, StringType.INSTANCE);
        query.addEntity("u", SecurityUser.class);
        
        result.addAll(query.list());
        
        // The admin user is added unconditionally, even when no role grants any of the actions.
        result.add(userLookup.getAdminUser());
        
        return result.stream().collect(Collectors.toList());
    }


    /**
     * Active, non-system users of one realm, sorted only by NamedComparator.
     */
    public List<SecurityUser> getAllUsersInRealm(AuthenticationRealm authenticationRealm) {

        Criteria criteria = getSession().createCriteria(SecurityUser.class);
        criteria.add(Restrictions.eq("authenticationRealm", authenticationRealm));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("isSystem", Boolean.FALSE));
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);

        List<SecurityUser> result = criteria.list();
        Collections.sort(result, new NamedComparator());
        return result;
    }


/**
 * Returns the users that have the specified role on some team, directly or through a group.
 * 
 * @param role the role.
 * @return a list of SecurityUsers who have the specified role on some team
 */
    public List<SecurityUser> getAllUsersInRole(Role role) {
        // Combines users who hold the role directly on any team with every member of any group
        // holding it. The set removes overlap, and the list is sorted by NamedComparator.
        if (role == null) {
            throw new IllegalArgumentException("Role is required.");
        }

        Set<SecurityUser> results = new HashSet<>();

        Criteria userCriteria = getSession().createCriteria(UserRoleForTeam.class);
        userCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        // Projecting "user" makes the query return SecurityUser entities rather than role rows.
        userCriteria.setProjection(Projections.property("user"));
        userCriteria.add(Restrictions.eq("role", role));
        List<SecurityUser> usersFromTeam = userCriteria.list();
        results.addAll(usersFromTeam);

        Criteria groupCriteria = getSession().createCriteria(GroupRoleForTeam.class);
        groupCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        groupCriteria.setProjection(Projections.property("group"));
        groupCriteria.add(Restrictions.eq("role", role));
        List<Group> groupsFromTeam = groupCriteria.list();
        // Loads each group's full membership, so large groups are read into memory.
        for (Group g : groupsFromTeam) {
            results.addAll(g.getUsers());
        }

        List<SecurityUser> listResults = new ArrayList<>();
        listResults.addAll(results);
        Collections.sort(listResults, new NamedComparator());
        return listResults;
    }


    /**
     * Returns all users with the specified role for a resource.
     * 
     * @param role the role.
     * @param resource the resource.
     * @return a list of all the SecurityUser objects with the role for resource.
     */
    public List<SecurityUser> getAllUsersInRoleForResource(Role role, SecurityResource resource) {
        // Direct holders come from getUsersInRoleForResource and group holders from GroupFactory.
        // The set removes users reached by more than one path, including repeats across team
        // batches.
        Set<SecurityUser> userSet = new HashSet<>();
        userSet.addAll(getUsersInRoleForResource(role, resource));

        for (Group group : groupFactory.getGroupsInRoleForResource(role, resource)) {
            userSet.addAll(group.getUsers());
        }

        List<SecurityUser> userList = new ArrayList<>(userSet);
        Collections.sort(userList, new NamedComparator());
        return userList;
    }


    /**
     * Returns a list of users with a Role on a Team. Users not on the Team must have
     * security management access in order to use this method.
     * 
     * @param team the Team.
     * @param role the role.
     * @return the list of users.
     * @throws AirSecurityException
     */
    public List<SecurityUser> getAllUsersInRoleOnTeam(TeamSpace team, Role role) {
        // Team members may list users. Anyone else must pass the security-management assertion,
        // and a failure is audited against the team before rethrowing.
        List<SecurityUser> result;

        // Users on the Team may list its users; others need security management access
        if (!teamFactory.isUserOnTeam(userLookup.getUser(), team)) {
            try {
                (new SecurityHelper()).assertCurrentUserCanManageSecurity();
            }
            catch (AirSecurityException e) {
                SecurityAuditHelper.saveCreateAuditEntry("Failure", TeamSpace.class, team.getName(), team.getId());
                throw e;
            }
        }

        // Direct holders of the role on this team.
        Criteria criteria = getSession().createCriteria(UserRoleForTeam.class);
        criteria.setProjection(Projections.property("user"));
        criteria.add(Restrictions.eq("role", role));
        criteria.add(Restrictions.eq("teamSpace", team));
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);

        result = criteria.list();
        Set<SecurityUser> userSet = new HashSet<>();
        userSet.addAll(result);

        // Groups holding the role on this team, whose members are added to the same set.
        Criteria groupRoleCriteria = getSession().createCriteria(GroupRoleForTeam.class);
        groupRoleCriteria.setProjection(Projections.property("group"));
        groupRoleCriteria.add(Restrictions.eq("role", role));
        groupRoleCriteria.add(Restrictions.eq("teamSpace", team));
        groupRoleCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        List<Group> groupsInRole = groupRoleCriteria.list();
        for (Group g : groupsInRole) {
            userSet.addAll(g.getUsers());
        }

        result = new ArrayList<SecurityUser>();
        result.addAll(userSet);
        Collections.sort(result, new NamedComparator());

        // A success audit entry is written for every call that reaches this point, whether or not
        // the caller is on the team.
        SecurityAuditHelper.saveCreateAuditEntry("Success", TeamSpace.class, team.getName(), team.getId());
        return result;
    }


    /**
     * Gets the non-system users in a Team, directly or through a group, ordered by name.
     * @param team Team to query
     * @return List of users.
     */
    public List<SecurityUser> getAllUsersInTeam(TeamSpace team) {
        // Builds the result in one query. One subquery selects ids of users with any role on the
        // team; the other joins group to its users to select ids of members of groups with a role
        // there.
        Criteria crit = getSession().createCriteria(SecurityUser.class);

        DetachedCriteria UFTcrit = DetachedCriteria.forClass(UserRoleForTeam.class);
        UFTcrit.setProjection(Projections.property("user.id"));
        UFTcrit.add(Restrictions.eq("teamSpace", team));

        DetachedCriteria UFGOTcrit = DetachedCriteria.forClass(GroupRoleForTeam.class);
        UFGOTcrit.add(Restrictions.eq("teamSpace", team));
        UFGOTcrit.createAlias("group", "g");
        UFGOTcrit.createAlias("g.users", "u");
        UFGOTcrit.setProjection(Projections.property("u.id"));

        // Because the team links are tested as id subqueries, each user appears once even when
        // reachable both directly and through groups.
        crit.add(Restrictions.or(Property.forName("id").in(UFGOTcrit), Property.forName("id").in(UFTcrit)));

        crit.add(Restrictions.eq("isSystem", Boolean.FALSE));

        crit.addOrder(org.hibernate.criterion.Order.asc("name"));

        List<SecurityUser> result = crit.list();

        return result;
    }
    
    /**
     * Gets the users that may be added to teams.
     * @return List of users
     */
    public List<SecurityUser> getAllUsersAvailableToTeams() {
        // Starts from getAllUsers (active, non-system, name-sorted) and keeps users that
        // SecurityConfiguration allows on teams, preserving the sort.
        return getAllUsers().stream()
                .filter(user -> SecurityConfiguration.getInstance().userCanBeAddedToTeams(user.getId()))
                .collect(Collectors.toList());
    }

    /**
     * Gets the users that may be added to groups, without a name filter.
     * @return List of users
     */
    public List<SecurityUser> getAllUsersAvailableToGroups() {
        // Passes a null filter to the filtering overload.
        return getAllUsersAvailableToGroups(null);    
    }

    /**
     * Applies the group-eligibility rule from SecurityConfiguration, then UserResource's name
     * filter, keeping getAllUsers' order.
     */
    public List<SecurityUser> getAllUsersAvailableToGroups(String filterString) {
        return getAllUsers().stream()
                .filter(user -> SecurityConfiguration.getInstance().userCanBeAddedToGroups(user.getId()))
                .filter(user -> new UserResource().nameMatchesFilter(user.getName(), filterString))
                .collect(Collectors.toList());
    }


    /**
     * Two steps: find teams that hold the resource, then find users with the role on those teams.
     * Null role or resource throws NullPointerException.
     */
    public List<SecurityUser> getUsersInRoleForResource(Role role, SecurityResource resource) {
        if (role == null) {
            throw new NullPointerException("Role is required");
        }

        if (resource == null) {
            throw new NullPointerException("Resource is required");
        }

        Criteria teamCriteria = getSession().createCriteria(ResourceForTeam.class);
        teamCriteria.setProjection(Projections.property("teamSpace"));
        teamCriteria.add(Restrictions.eq("resource", resource));
        teamCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);

        List<TeamSpace> teamList = teamCriteria.list();

        List<SecurityUser> users = new ArrayList<>();
        // Query the teams in batches of at most 500
        while (teamList.size() > 0) {
            // Takes at most 500 teams per pass to keep the IN list bounded; 1,200 teams run as
            // 500, 500, then 200. The sublist is copied because removing from teamList would
            // invalidate a sublist view, and removeAll shrinking the list is what ends the loop.
            List<TeamSpace> teams = new ArrayList<>(teamList.subList(0, Math.min(teamList.size(), HIBERNATE_MAX_LIST_QUERY)));
            teamList.removeAll(teams);

            Criteria userRoleCriteria = getSession().createCriteria(UserRoleForTeam.class);
            userRoleCriteria.setProjection(Projections.property("user"));
            userRoleCriteria.add(Restrictions.eq("role", role));
            userRoleCriteria.add(Restrictions.in("teamSpace", teams));
            userRoleCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);

            // Users are appended per batch and not deduplicated here, so a user on teams in two
            // batches can appear twice.
            users.addAll(userRoleCriteria.list());
        }

        Collections.sort(users, new NamedComparator());
        return users;
    }


    /**
     * Direct role holders on one team only; group members are not included. Sorted by
     * NamedComparator.
     */
    public List<SecurityUser> getUsersInRoleForTeam(Role role, TeamSpace team) {
        List<SecurityUser> results = new ArrayList<>();

        Criteria criteria = getSession().createCriteria(UserRoleForTeam.class);
        criteria.setProjection(Projections.property("user"));
        criteria.add(Restrictions.eq("role", role));
        criteria.add(Restrictions.eq("teamSpace", team));
        results.addAll(criteria.list());

        Collections.sort(results, new NamedComparator());

        return results;
    }


    /**
     * Existence check over direct role assignments only. The one-row limit stops at the first
     * match.
     */
    public boolean isUserInRoleForAnyTeam(SecurityUser user, Role role) {
        if (user == null) {
            throw new NullPointerException("User is required");
        }

        if (role == null) {
            throw new NullPointerException("Role is required");
        }

        Criteria criteria = getSession().createCriteria(UserRoleForTeam.class);
        criteria.add(Restrictions.eq("user", user));
        criteria.add(Restrictions.eq("role", role));
        criteria.setMaxResults(1);

        if (criteria.uniqueResult() != null) {
            return true;
        }

        return false;
    }

    
    public boolean isUserInGroup(SecurityUser user, Group group) {
        if (user == null) {
            throw new NullPointerException("User is required");
        }

        if (group == null) {
            throw new NullPointerException("Group is required");
        }
        
        // "member of" tests whether the user is in the group's users collection. "select 1" yields
        // a non-null value only when the group matches and contains the user.
        Query<?> query =
                getSession().createQuery(
                        "select 1"
                                + " from"
                                + "   Group g"
                                + " where"
                                + "   g = :group"
                                + "   and :user member of g.users");
        query.setParameter("user", user);
        query.setParameter("group", group);
        if (query.uniqueResult() != null) {
            return true;
        }

        return false;
    }


    /**
     * Like isUserInRoleForAnyTeam but limited to one team. Every argument is required.
     */
    public boolean isUserInRoleForTeam(SecurityUser user, Role role, TeamSpace teamSpace) {
        if (user == null) {
            throw new NullPointerException("User is required");
        }

        if (role == null) {
            throw new NullPointerException("Role is required");
        }

        if (teamSpace == null) {
            throw new NullPointerException("TeamSpace is required");
        }

        Criteria criteria = getSession().createCriteria(UserRoleForTeam.class);
        criteria.add(Restrictions.eq("user", user));
        criteria.add(Restrictions.eq("role", role));
        criteria.add(Restrictions.eq("teamSpace", teamSpace));
        criteria.setMaxResults(1);

        if (criteria.uniqueResult() != null) {
            return true;
        }

        return false;
    }

    /**
     * A null user is replaced by the nobody user, so anonymous checks use that account's
     * permissions. BulkActionCheck computes every user, entity and action outcome in one pass.
     */
    public BulkActionCheckResult checkUserActions(SecurityUser user, Collection<? extends UDSecured> entities) {
        if (user == null) {
            user = userLookup.getNobodyUser();
        }
            
        BulkActionCheckResult checkResult =
            new BulkActionCheck(getSession(), UserLookupWrapper.INSTANCE, user, entities).getResult();
            
        // Results are copied into the per-session cache only when the check marks them as
        // cacheable. Later checkUserAccess calls on the same resources then skip the query.
        if (checkResult.isCached()) {
            checkResult.forEach((checkUser, entity, action, granted) -> userCache
                    .putUserAccess(checkUser, action, entity.getSecurityResource(), granted));
        }
        
        // The guard avoids formatting a message per result when trace logging is off.
        if (log.isTraceEnabled()) {
            checkResult.forEach((checkUser, entity, action, granted) -> {
                log.trace(String.format("Bulk load: user=[%s:%s] entity=[%s:%s:%s] action=[%s] granted=%s cached=%s",checkUser.getId(), checkUser.getName(),
                        entity.getClass().getSimpleName(), entity.getPersistentIdentifierString(), entity.getName(), action.getName(), granted,
                        checkResult.isCached()));
            });
        }
        
        return checkResult;
    }

    /**
     * Missing arguments raise AirSecurityException rather than NullPointerException, and ghosted
     * users are refused before the cache is consulted.
     */
    public boolean checkUserAccess(SecurityUser user, Action action, SecurityResource resource)
            throws AirSecurityException {
        boolean result = false;

        if (user == null) {
            throw new AirSecurityException("User is required");
        }

        if (action == null) {
            throw new AirSecurityException("Action is required");
        }

        if (resource == null) {
            throw new AirSecurityException("Resource is required");
        }

        if (user.isGhosted()) {
            throw new AirSecurityException("User %s is ghosted", user.getName());
        }
        
        Boolean cacheResult = userCache.checkUserAccess(user, action, resource);
        if (cacheResult != null) {
            result = cacheResult.booleanValue();
        } else {
            // SecurityResourceFactory supplies the query for every resource of this type the user
            // may act on. Narrowing it to this resource and projecting only the id turns it into
            // an existence test.
            DetachedCriteria criteria =
                    securityResourceFactory.getCriteriaForResourcesUserHasActionTo(user, action,
                            resource.getResourceType());
            criteria.add(Restrictions.eq("resource", resource));
            criteria.setProjection(Projections.id());

            // The detached criteria must be bound to a session. The transaction manager binds it
            // when one exists; otherwise the factory's current session is used.
            Criteria executableCriteria;
            TxManager txManager = getTxManager();
            if (txManager != null) {
                executableCriteria = txManager.getExecutableCriteria(criteria);
            }
            else {
                executableCriteria = criteria.getExecutableCriteria(getSession());
            }

            executableCriteria.setMaxResults(1);

            result = (executableCriteria.uniqueResult() != null);
            // Both true and false outcomes are cached, so permission changes later in the same
            // session are not seen until invalidateUserCache runs.
            userCache.putUserAccess(user, action, resource, result);
        }

        return result;
    }



    /**
     * The database only accepts the new date when the stored value is null or more than a minute
     * older. For example, with a stored 1,000,000 and a new 1,050,000, the bound is 990,000 and
     * nothing changes; a new 1,070,000 gives a bound of 1,010,000 and the update applies. This
     * protects against other writers that updated after the entity was loaded.
     */
    private void updateUserLastLoginDate(String userId, Long lastLoginDate) {
        Query<?> q = getSession().createQuery("update SecurityUser set lastLoginDate = :lastLoginDate where id = :id and (lastLoginDate is null or lastLoginDate < :lastLogin)");
        q.setParameter("lastLoginDate", lastLoginDate);
        q.setParameter("lastLogin", lastLoginDate - ONE_MINUTE);
        q.setParameter("id", userId);
        q.executeUpdate();
    }
    
    /**
     * Writes only when the address changed; Objects.equals treats two nulls as equal. The
     * transient value is set first so the in-memory user reflects the new address.
     */
    public void setUserIPAddress(SecurityUser user, String ipAddress) {
        if (!Objects.equals(ipAddress, user.getIpAddress())) {
            user.setTransientIpAddress(ipAddress);
            updateUserIPAddress(user.getId(), ipAddress);
        }
    }

    private void updateUserIPAddress(String userId, String ipAddress) {
        Query<?> q = getSession().createQuery("update SecurityUser set ipAddress = :ipAddress where id = :id ");
        q.setParameter("ipAddress", ipAddress);
        q.setParameter("id", userId);
        q.executeUpdate();
    }


    /**
     * The increment happens in SQL, so concurrent increments are not lost to a read-modify-write
     * in Java.
     */
    public void incrementSecurityVersion(SecurityUser user) {
        final Session session = getSession();
        final String userId = user.getId();
        Query<?> query = session.createQuery("update SecurityUser set securityVersion = securityVersion + 1 where id = :id");
        query.setParameter("id", userId);
        query.executeUpdate();

        // Reads the resulting version back and pushes it into the entity. When the row is missing,
        // the Optional is empty and the entity is left unchanged.
        Query<Integer> versionQuery = session.createQuery(
            "select securityVersion from SecurityUser where id = :id",
            Integer.class
        );
        versionQuery.setParameter("id", userId);
        versionQuery.uniqueResultOptional().ifPresent(user::updateTransientSecurityVersion);
    }

    /**
     * Clears cached access results for the current session; checks made afterwards query the
     * database again.
     */
    public void invalidateUserCache() {
        userCache.invalidate();
    }

    /**
     * The native update bypasses the entity, so ghostUser sets the in-memory ghost date itself.
     */
    private void updateUserGhosted(String userId, long ghostedDate) {
        NativeQuery<?> query = getSession().createNativeQuery(
                "update {h-schema}sec_user set ghosted_date = :ghostedDate where id = :id");
        query.setParameter("ghostedDate", ghostedDate);
        query.setParameter("id", userId, StringType.INSTANCE);
        query.executeUpdate();
    }

    /**
     * Returns true only when exactly one row changed. The explicit StringType lets a null password
     * bind with a known type, which ghostUser relies on to clear it.
     */
    private boolean updateUserPassword(String userId, String password) {
        NativeQuery<?> query = getSession().createNativeQuery(
                "update {h-schema}sec_user set password = :password where id = :id");
        query.setParameter("password", password, StringType.INSTANCE);
        query.setParameter("id", userId, StringType.INSTANCE);
        return query.executeUpdate() == 1;
    }


    /**
     * The new count read from the database is stored on the user, so callers see the total
     * including other concurrent failures.
     */
    public void addFailedLoginAttempt(SecurityUser user) {
        user.setTransientFailedAttempts(this.incrementFailedAttempts(user));
    }

    private int incrementFailedAttempts(SecurityUser user) {
        Session session = this.getSession();
        // Increments in SQL and then selects the value, so the count reflects every committed
        // increment rather than a stale in-memory value.
        Query<?> q = session.createQuery("update SecurityUser set failedAttempts = failedAttempts + 1 where id = :id");
        q.setParameter("id", user.getId());
        q.executeUpdate();

        Query<Integer> attemptsQuery = session.createQuery("select failedAttempts from SecurityUser where id = :id", Integer.class);
        attemptsQuery.setParameter("id", user.getId());

        return (Integer) HBCompatUtil.uniqueResult((TypedQuery) attemptsQuery);
    }

    /**
     * Resets the column first, then mirrors zero onto the entity.
     */
    public void clearFailedLoginAttempts(SecurityUser user) {
        this.clearFailedAttempts(user);
        user.setTransientFailedAttempts(0);
    }

    private void clearFailedAttempts(SecurityUser user) {
        Session session = this.getSession();
        Query<?> q = session.createQuery("update SecurityUser set failedAttempts = 0 where id = :id");
        q.setParameter("id", user.getId());
        q.executeUpdate();
    }
    
    /**
     * Changes the login date in the db (Only if is really needed)
     * @param user
     * @param lastLoginDate
     */
    public void setLastLoginDate(SecurityUser user, Long lastLoginDate) {
        // Skips the write when the stored date is within a minute of the new one. For example,
        // with stored 5,000,000 and new 5,030,000, 5,060,000 is not less than 5,030,000, so
        // nothing is written. The update query repeats this test in the database.
        Long persistentLastLoginDate = user.getPersistentLastLoginDate();
        
        /*
        * Only update the db when more than a minute has passed since the persisted login date.
        * */
        if (persistentLastLoginDate == null || (persistentLastLoginDate + ONE_MINUTE) < lastLoginDate) {
            updateUserLastLoginDate(user.getId(), lastLoginDate);
            // The transient date changes only when an update was issued, so it stays in step with
            // what was sent to the database.
            user.setTransientLastLoginDate(lastLoginDate);
        }
    }

}
