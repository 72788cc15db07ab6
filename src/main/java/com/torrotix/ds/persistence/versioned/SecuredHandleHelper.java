/*
 * Decides whether the current user may read or execute the entity behind one SecuredHandle, and
 * for assertRead also audits the check and throws on denial. The check goes in a fixed order: a
 * ghosted user is denied, an admin is allowed, the nobody user is denied, and only then are the
 * security resource and the action looked up and passed to UserFactory. Audit entries are
 * deduplicated with a session-local nested map from user ID to action to handle keys. That map is
 * shared by every helper from the same SecuredHandleHelperFactory, so a given user, action and
 * handle is audited at most once per active session.
 */
package com.torrotix.ds.persistence.versioned;

import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.persistence.versioned.SecuredHandle.Key;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.audit.AuditFactory;
import com.torrotix.persistence.hibernate.SessionLocal;
import com.torrotix.security.Action;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.UserFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.log4j.Logger;

/**
 * Collaborator to {@link SecuredHandle} that checks the current user's
 * access to the handle and audits those checks.
 */
public class SecuredHandleHelper {
    private static final Logger log = Logger.
            getLogger(SecuredHandleHelper.class);
    /**
     * Expected number of actions per user; through newPresizedMap it gives an initial capacity of
     * (4*2+1)/3 = 3.
     */
    private static final int AUDIT_COUNT_HINT = 2;
    // The number of handles is hard to predict.
    // Just pick some small value.
    private static final int HANDLE_COUNT_HINT = 16;
    /**
     * Upper-cased so the audit action string matches the form the audit factory and the cache keys
     * use.
     */
    private static final String READ_ACTION = "Read".toUpperCase();
    
    /**
     * Capacity is about 4/3 of the hint, so the hint number of entries stays under the default
     * load factor of 0.75 without a resize.
     */
    private static <K, V> Map<K, V> newPresizedMap(int sizeHint) {
        // Aim for less than 75% utilization.
        return new HashMap<>((4 * sizeHint + 1) / 3);
    }
    
    private static <T> Set<T> newPresizedSet(int sizeHint) {
        // Aim for less than 75% utilization.
        return new HashSet<>((4 * sizeHint + 1) / 3);
    }
    
    private final SecuredHandle handle;
    /**
     * Shared with the other helpers built by the same factory; maps a user ID to an action name to
     * the keys of the handles already audited.
     */
    private final SessionLocal<Map<String, Map<String, Set<Key>>>> cacheRef;
    private final UserLookupWrapper userLookupWrapper;
    private final SecuritySchemaHelper securitySchemaHelper;
    private final AuditFactory auditFactory;
    private final UserFactory userFactory;
    private final SecurityResourceFactory securityResourceFactory;
    
    SecuredHandleHelper(
            final SecuredHandle handle,
            final SessionLocal<Map<String, Map<String, Set<Key>>>> cacheRef,
            final UserLookupWrapper userLookupWrapper,
            final SecuritySchemaHelper securitySchemaHelper,
            final AuditFactory auditFactory,
            final UserFactory userFactory,
            final SecurityResourceFactory securityResourceFactory) {
        this.handle = Objects.requireNonNull(handle);
        this.cacheRef = Objects.requireNonNull(cacheRef);
        this.userLookupWrapper = Objects.requireNonNull(userLookupWrapper);
        this.securitySchemaHelper = Objects.requireNonNull(
                securitySchemaHelper);
        this.auditFactory = Objects.requireNonNull(auditFactory);
        this.userFactory = Objects.requireNonNull(userFactory);
        this.securityResourceFactory = Objects.requireNonNull(
                securityResourceFactory);
    }
    
    /**
     * Checks if user has Execute action.
     * 
     * @return True if the user has execute for the entity.
     */
    public boolean hasExecute() {
        return checkUserAction(this::getExecuteAction);
    }
    
    /**
     * Checks if user has Read action.
     * 
     * @return True if the user has read for the entity.
     */
    public boolean hasRead() {
        return checkUserAction(this::getReadAction);
    }
    
    /**
     * Checks if user has Read action and throws a SecurityException
     * if the user doesn't.
     * 
     * @throws SecurityException
     *      If the user does not have read privilege.
     */
    public void assertRead()
    throws SecurityException {
        // The access check runs before the audit decision, so the audit entry records the result
        // of the check for both success and failure.
        final String status = hasRead() ? "Success" : "Failure";
        final SecurityUser user = userLookupWrapper.getUser();
        final String action = READ_ACTION;
        if (needsAudit(user, action)) {
            createAuditEntry(
                    user,
                    action,
                    "Assert Read",
                    status);
        }
        // status can only be one of the two literals assigned above.
        if (status == "Failure") {
            // A null user appears in the message as "null" because String.format prints null
            // references that way.
            throw new SecurityException(String.format(
                    "User '%s' does not have read permission to a %s: %s",
                    getUserName(user),
                    handle.getType().getSimpleName(),
                    handle.getName()));
        }
    }
    
    /**
     * Checks if the current user has a specific Action for the handle.
     * @param actionSupplier
     *          Function to use to resolve the Action for the handle.
     * @return true if user has the action, false otherwise.
     */
    private boolean checkUserAction(
            final Supplier<Action> actionSupplier) {
        final SecurityUser user = userLookupWrapper.getUser();
        // A ghosted user is refused before the admin test, so even a ghosted admin gets false.
        if ((user != null) && user.isGhosted()) {
            return false;
        }
        
        if (userLookupWrapper.isAdmin(user)) {
            return true;
        }

        if (userLookupWrapper.isNobody(user)) {
            return false;
        }

        // performs a normal user based check
        final SecurityResource resource = getResource();
        
        // An unknown security resource ID means access is denied and not granted.
        if (resource == null) {
            return false;
        }
        
        try {
            // The action is resolved inside the try, so an AirSecurityException thrown while
            // resolving it also ends in false; other runtime exceptions propagate.
            final Action action = actionSupplier.get();
            return userFactory.checkUserAccess(
                    user,
                    action,
                    resource);
        } catch (AirSecurityException e) {
            if (log.isDebugEnabled()) {
                log.debug("checkUserAccess threw swallowed exception", e);
            }
            return false;
        }
    }
    
    /**
     * Wrapper helper for looking up a handle's {@link SecurityResource}.
     * @return the resource, null if not found.
     */
    private SecurityResource getResource() {
        // The ID comes from the handle's memoized supplier, so the entity lookup behind it runs at
        // most once per handle.
        return securityResourceFactory.getResourceById(
                handle.getSecurityResourceId());
    }
    
    /**
     * Wrapper helper to provide the {@link Action} expected to the
     * Execute action for a specific class.
     * @return the specific Action.
     */
    private Action getExecuteAction() {
        return securitySchemaHelper.
                getExecuteActionForSecuredClass(handle.getType());
    }
    
    /**
     * Wrapper helper to provide the {@link Action} expected to the Read action
     * for a specific class.
     * @return the specific Action.
     */
    private Action getReadAction() {
        return securitySchemaHelper.
                getReadActionForSecuredClass(handle.getType());
    }
    
    /**
     * Checks if an audit entry needs to be generated for this security
     * check. This decision is based on (i) whether this is the first check
     * for a user, action and target (ii) the audit factory's decision for
     * the user and action.
     * @param user
     *                The user.
     * @param action
     *                The specific Action.
     * @return <code>true</code> if an audit entry is required,
     *         <code>false</code> otherwise.
     */
    private boolean needsAudit(
            final SecurityUser user,
            final String action) {
        // The && runs isFirstAudit first, and that call records the key even when the audit
        // factory then declines. A later check with the same user, action and handle is not
        // audited in this session.
        return isFirstAudit(user, action)
                && auditFactory.needsAudit(user, action);
    }

    /**
     * Checks if the current security check is the first one for the given user
     * action and audit target.
     * 
     * @param user
     *                The user.
     * @param action
     *                The specific ACTION.
     * @return true if the current security check is the first one for the
     *         given user/action/target, false otherwise.
     */
    private boolean isFirstAudit(
            final SecurityUser user,
            final String action) {
        // No cache when the user or action is missing.
        if ((user == null) || (action == null)) {
            // With nothing to deduplicate on, every check counts as first, so the audit factory
            // alone decides.
            return true;
        }
        
        final Map<String, Map<String, Set<Key>>> cache = getCache();
        if (cache == null) {
            // Outside an active session there is no cache, so every assertRead may be audited.
            return true;
        }
        final String userId = user.getId();
        final Key key = handle.getKey();
        // These checks fail before the cache is touched, so a null ID or key never gets into the
        // maps.
        Objects.requireNonNull(userId);
        Objects.requireNonNull(key);
        // User ID is first-level discriminator
        return cache.computeIfAbsent(
                userId,
                id -> newPresizedMap(AUDIT_COUNT_HINT)
                )
                .computeIfAbsent(action,
                        a -> newPresizedSet(HANDLE_COUNT_HINT))
                // Handle key is last-level discriminator
                .add(key);
    }

    /**
     * Retrieves the cache to be used. A value is returned only while the
     * session local cache is active.
     * 
     * @return <code>null</code> if no cache available.
     */
    private Map<String, Map<String, Set<Key>>> getCache() {
        // Use the cache if available.
        if (cacheRef.isActive()) {
            return cacheRef.get();
        }
        
        return null;
    }
    
    /**
     * Helper to extract the user name from the {@link SecurityUser}.
     * @param user
     *                The {@link SecurityUser} to query.
     * @return The name of the user.
     */
    private String getUserName(final SecurityUser user) {
        if (user != null) {
            String name = user.getName();
            if (name == null) {
                // Falls back to the user ID so the denial message still names the user when no
                // display name is set.
                name = user.getId();
            }
            return name;
        } else {
            return null;
        }
    }
    
    private void createAuditEntry(
            final SecurityUser user,
            final String action,
            final String description,
            final String status) {
        // The handle itself is given as the audit target, along with the user, action string,
        // description and Success or Failure status.
        auditFactory.createAuditEntry(
                user,
                action,
                description,
                handle,
                status);
    }
}
