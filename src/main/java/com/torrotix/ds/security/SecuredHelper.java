/*
 * Performs permission checks and audited assertions for one secured object, looking up the current
 * user through UserLookup on every call. Has-checks decide admin (allowed) and nobody (denied)
 * users first, then resolve an Action from the security schema or action factory and hand it to
 * checkUserAction, which asks the user factory about the object's stored security resource. Assert
 * methods call back into the secured object's own has-methods, write an audit entry on success or
 * failure, and throw SecurityException on denial. Audits are deduplicated per user and action for
 * the life of this helper, and the object's ghosted state is cached on first use.
 */
package com.torrotix.ds.security;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.audit.AuditFactory;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.security.Action;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.UserFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class SecuredHelper {

    /** expected number of users (for initial sizing) */
    private static final int USER_COUNT = 2;

    /** expected number of different audit items per user (for initial sizing) */
    private static final int AUDIT_COUNT = 4;


    private final UDSecured secured;

    /**
     * Actions already audited per user id, with failures kept under the action plus #FAILURE;
     * created lazily by needsAudit and never cleared, so each pair is audited at most once per
     * helper.
     */
    private Map<String, Set<String>> userId2audits;
    
    /**
     * Boxed so null means not yet computed; once cached, a later deletion of the same object is
     * not seen by this helper.
     */
    private Boolean ghosted;

    public SecuredHelper(UDSecured secured) {
        this.secured = secured;
    }

    public String getResourceTypeId() {
        SecuritySchemaHelper helper = SecuritySchemaHelper.getInstance();
        return helper.getResourceTypeIdForSecuredObject(secured);
    }

    public SecurityResourceType getResourceType() {
        SecuritySchemaHelper helper = SecuritySchemaHelper.getInstance();
        return helper.getResourceTypeForSecuredObject(secured);
    }

    public SecurityResource getResource() {
        return FactoryLookup.getSecurityResourceFactory().getResourceById(secured.getSecurityResourceId());
    }

    /**
     * Without a stored resource, every action of the resource type is returned instead of the
     * user's granted actions.
     */
    public List<Action> getUserActions() {
        List<Action> userActions = new ArrayList<Action>();
        SecurityResource resource = getResource();
        if (resource != null) {
            userActions.addAll(FactoryLookup.getActionFactory().getAllActionsUserHasToResource(UserLookup.getUser(), resource));
        }
        else {
            userActions.addAll(this.getResourceType().getActions());
        }
        return userActions;
    }

    public boolean hasRead() {
        // Admin and nobody are decided before any schema lookup; otherwise the class's read action
        // goes through checkUserAction, which repeats those user checks.
        if (UserLookup.isAdmin(UserLookup.getUser())) {
            return true;
        }
        if (UserLookup.isNobody(UserLookup.getUser())) {
            return false;
        }

        Action action = SecuritySchemaHelper.getInstance().getReadActionForSecuredClass(secured.getClass());
        return hasAction(action);
    }

    public boolean hasExecute() {
        if (UserLookup.isAdmin(UserLookup.getUser())) {
            return true;
        }
        if (UserLookup.isNobody(UserLookup.getUser())) {
            return false;
        }

        Action action = SecuritySchemaHelper.getInstance().getExecuteActionForSecuredClass(secured.getClass());
        return hasAction(action);
    }

    /**
     * Resolves the name against the object's resource type, then calls the secured object's
     * hasAction(Action) so an override there applies; on both base classes that leads back to
     * hasAction(Action) here.
     */
    public boolean hasAction(String actionName) {
        if (UserLookup.isAdmin(UserLookup.getUser())) {
            return true;
        }
        if (UserLookup.isNobody(UserLookup.getUser())) {
            return false;
        }
        SecurityResourceType type = getResourceType();
        Action action = FactoryLookup.getActionFactory().getActionByNameAndResourceType(actionName, type);
        return secured.hasAction(action);
    }

    public boolean hasAction(Action action) {
        return checkUserAction(UserLookup.getUser(), action);
    }
    
    private boolean isGhosted() {
        if (ghosted == null) {
            ghosted = ((secured instanceof Ghostable) && ((Ghostable) secured).isDeleted());    
        }
        return ghosted;
    }

    private boolean checkUserAction(SecurityUser currentUser, Action action) {
        boolean result = false;

        // Order matters: nobody and ghosted users are denied before the admin check, so a ghosted
        // admin reaching this method is refused.
        if (UserLookup.isNobody(currentUser)) {
            result = false;
        }
        else if (currentUser.isGhosted()) {
            result = false;
        }
        else if (UserLookup.isAdmin(currentUser)) {
            result = true;
        }
        else {
            SecurityResource resource = getResource();
            if (resource != null) {
                // An AirSecurityException from the access check leaves result false, so a failed
                // check denies access.
                try {
                    result = getUserFactory().checkUserAccess(currentUser, action, resource);
                }
                catch (AirSecurityException e) {
                    // ignore
                }
            }
            else {
                // objects without a stored security resource are accessible
                result = true;
            }
        }

        return result;
    }

    public void assertRead() throws SecurityException {
        SecurityUser user = getUser();
        // The upper-cased name keys both the audit entry and the dedup set; failures use a
        // separate #FAILURE key so a denial after an earlier success is still audited once.
        String action = "Read".toUpperCase();
        // Goes through the secured object's hasRead so subclass overrides apply.
        if (secured.hasRead()) {
            if (needsAudit(user, action)) {
                getAuditFactory().createAuditEntry(user,
                        action,
                        "Assert Read",
                        secured.getClass().getSimpleName(),
                        secured.getName(),
                        getId(),
                        "Success");
            }
        }
        else {
            if (needsAudit(user, action + "#FAILURE")) {
                getAuditFactory().createAuditEntry(user,
                        action,
                        "Assert Read",
                        secured.getClass().getSimpleName(),
                        secured.getName(),
                        getId(),
                        "Failure");
            }
            String userName = getUserName();
            throw new SecurityException(
                    String.format("User '%s' does not have read permission to a %s: %s", userName,
                            secured.getClass().getSimpleName(), secured.getName()));
        }
    }

    public void assertExecute() throws SecurityException {
        boolean hasExecute;
        // SecuredExecutableAbstractEntity has its own hasExecute, called so overrides apply; any
        // other secured type uses this helper's hasExecute directly.
        if (secured instanceof SecuredExecutableAbstractEntity) {
            SecuredExecutableAbstractEntity securedExec = (SecuredExecutableAbstractEntity)secured;
            hasExecute = securedExec.hasExecute();
        } else {
            hasExecute = hasExecute();
        }

        String action = "Execute".toUpperCase();
        SecurityUser user = getUser();
        if (hasExecute) {
            if (needsAudit(user, action)) {
                getAuditFactory().createAuditEntry(user,
                        action,
                        "Assert Execute",
                        secured.getClass().getSimpleName(),
                        secured.getName(),
                        getId(),
                        "Success");
            }
        }
        else {
            if (needsAudit(user, action + "#FAILURE")) {
                getAuditFactory().createAuditEntry(user,
                        action,
                        "Assert Execute",
                        secured.getClass().getSimpleName(),
                        secured.getName(),
                        getId(),
                        "Failure");
            }
            String userName = getUserName();
            throw new SecurityException("User '" + userName + "' does not have execute permission to a " +
                                            secured.getClass().getSimpleName() + ": " + secured.getName());
        }
    }

    public void assertAction(String actionName) throws SecurityException {
        SecurityUser user = getUser();
        // Example: actionName Edit Basic Settings becomes EDIT BASIC SETTINGS as the audit key and
        // in the description Assert EDIT BASIC SETTINGS.
        String action = actionName.toUpperCase();
        if (secured.hasAction(actionName)) {
            // A permitted user still may not change a deleted object: a non-system user gets a
            // TranslatableException when the action's category is Edit, while actions of other
            // categories pass and are audited.
            if (!UserLookup.isSystemUser(user) && isGhosted()) {
                SecurityResourceType type = secured.getResourceType();
                Action actionObj = FactoryLookup.getActionFactory().getActionByNameAndResourceType(actionName, type);
                if (actionObj != null && "Edit".equalsIgnoreCase(actionObj.getCategory())) {
                    throw new TranslatableException("Cannot modify a deleted object - %1: %2",
                            secured.getClass().getSimpleName(),
                            secured.getName());
                }
            }
            
            if (needsAudit(user, action)) {
                getAuditFactory().createAuditEntry(user,
                        action,
                        "Assert " + action,
                        secured.getClass().getSimpleName(),
                        secured.getName(),
                        getId(),
                        "Success");
            }
        }
        else {
            if (needsAudit(user, action + "#FAILURE")) {
                getAuditFactory().createAuditEntry(user,
                        action,
                        "Assert " + action,
                        secured.getClass().getSimpleName(),
                        secured.getName(),
                        getId(),
                        "Failure");
            }
            String userName = getUserName();
            throw new SecurityException("User '" + userName + "' does not have " + actionName +
                    " permission to a " + secured.getClass().getSimpleName() + ": " + secured.getName());
        }
    }

    public boolean assertFieldChange(Object currentObject, Object newObject, String actionName)
            throws SecurityException {
        // Equal values, including two nulls, return false with no permission check; otherwise the
        // named action is asserted through the secured object so overrides apply.
        if (!Objects.equals(currentObject, newObject)) {
            secured.assertAction(actionName);
            return true;
        }
        else {
            return false;
        }
    }

    private String getUserName() {
        // Null when there is no current user, so the exception message then reads User 'null'.
        String userName = null;
        SecurityUser user = getUser();
        if (user != null) {
            userName = user.getName();
        }
        return userName;
    }

    private SecurityUser getUser() {
        return UserLookup.getUser();
    }

    /**
     * Audit identifier: the UUID for entities, the persistence path for persistent objects and
     * processes, or null for any other secured type.
     */
    private String getId() {
        String result = null;

        if (secured instanceof SecuredAbstractEntity) {
            result = ((SecuredAbstractEntity) secured).getId().toString();
        } else if (secured instanceof SecuredAbstractPersistent) {
            result = ((SecuredAbstractPersistent) secured).getPersistenceData().getPath();
        } else if (secured instanceof SecuredPersistentProcess) {
            result = ((SecuredPersistentProcess) secured).getPersistenceData().getPath();
        }
        return result;
    }

    private AuditFactory getAuditFactory() {
        return FactoryLookup.getAuditFactory();
    }

    private UserFactory getUserFactory() {
        return FactoryLookup.getUserFactory();
    }

    /**
     * if an auditable action workflow runs quickly and divides an object into a lot of items,
     * creating an audit record on each assert can flood the audit log with duplicate info.
     * so check for necessary audit entries before making the entry.
     */
    private boolean needsAudit(SecurityUser user, String action) {
        // if we don't have user info, go ahead and audit
        if ((user == null) || (action == null)) {
            return true;
        }

        // figure out the known audits for this user
        String userId = user.getId();
        // Example sizing: USER_COUNT 2 gives an initial capacity of (2*4+1)/3 = 3.
        if (userId2audits == null) {
            userId2audits = newPresizedMap(USER_COUNT);
        }
        Set<String> audits = userId2audits.get(userId);
        if (audits == null) {
            audits = newPresizedSet(AUDIT_COUNT);
            userId2audits.put(userId, audits);
        }

        // false if this action was already audited for this user
        return audits.add(action);
    }

    private <T> Set<T> newPresizedSet(int size) {
        // Scales the requested size by four thirds to offset the default 0.75 load factor;
        // example: AUDIT_COUNT 4 gives (4*4+1)/3 = 5.
        return new HashSet<T>(((size * 4 + 1) / 3));
    }

    private <K, V> Map<K, V> newPresizedMap(int size) {
        return new HashMap<K, V>(((size * 4 + 1) / 3));
    }
}
