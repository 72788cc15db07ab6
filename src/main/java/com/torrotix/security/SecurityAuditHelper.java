/*
 * Records security-related audit entries through the AuditFactory returned by FactoryLookup. Each
 * public save method gathers the acting user, an event string from the constants below, a readable
 * description, the object type taken from the class's simple name, the object name and id, and a
 * status, then makes one createAuditEntry call. Most methods take the acting user from
 * SecurityConfiguration's user lookup, while the view-log, maintenance, cancel and
 * system-configuration methods use UserLookup.getUser(). The overloads that take AbstractParam
 * values unwrap the name and id first and then delegate to the string overloads.
 */
package com.torrotix.security;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.audit.AuditFactory;
import com.torrotix.persistence.hibernate.AbstractEntity;

import org.apache.commons.lang3.StringUtils;

public class SecurityAuditHelper {
    /**
     * Status strings for entries whose outcome is decided here; most callers pass their own
     * status, and lock and unlock use the literals "Locked" and "Unlocked".
     */
    public static final String SUCCESS = "Success";
    public static final String FAILURE = "Failure";

    /**
     * Event type strings, passed as the action argument of createAuditEntry through the private
     * getters below.
     */
    public static final String LOGIN_EVENT = "Login";
    public static final String LOCK_USER_EVENT = "LOCK";
    public static final String CREATE_EVENT = "CREATE";
    public static final String WRITE_EVENT = "WRITE";
    public static final String UNLOCK_USER_EVENT = "UNLOCK";
    public static final String RESET_EVENT = "RESET";
    public static final String DELETE_EVENT = "DELETE";
    public static final String CANCEL_EVENT = "CANCEL";
    public static final String FORCE_CANCEL_EVENT = "FORCE CANCEL";
    public static final String SYSTEM_CONFIGURATION_EVENT = "System Configuration";
    
    public static void saveCreateAuditEntry(String status, Class<?> clazz, String name, String objectId) {
        SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
        // objType is the class's simple name, e.g. "SecurityUser" for SecurityUser.class, not its
        // package-qualified name.
        String objType = clazz.getSimpleName();
        
        getAuditFactory().createAuditEntry(user, getCreateString(), getCreateDescription(clazz),
                                            objType, name, objectId, status);
    }
    
    /**
     * Unwraps the param's value for its name and id; the value must also be an AbstractEntity, or
     * getIdFromParam fails with ClassCastException.
     */
    public static void saveDeleteAuditEntry(String status, Class<?> clazz, 
                                                AbstractParam<? extends Named> param) {
        saveDeleteAuditEntry(status, clazz, getNameFromParam(param), getIdFromParam(param));
    }
    
    public static void saveDeleteAuditEntry(String status, Class<?> clazz, String name, String objectId) {
        SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
        String objType = clazz.getSimpleName();
        
        getAuditFactory().createAuditEntry(user, getDeleteString(), getDeleteDescription(clazz),
                                            objType, name, objectId, status);
    }
    
    /**
     * Logged as a WRITE event with the description "Write <simple name>", e.g. "Write
     * SecurityUser".
     */
    public static void saveUpdateAuditEntry(String status, Class<?> clazz, String name, String objectId) {
        SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
        String objType = clazz.getSimpleName();
        
        getAuditFactory().createAuditEntry(user, getWriteString(), getWriteDescription(clazz),
                                            objType, name, objectId, status);
    }
    
    /**
     * Only SecurityUser.class is accepted: any other class makes getResetDescription throw before
     * an entry is written.
     */
    public static void saveResetAuditEntry(String status, Class<?> clazz, String name, String objectId) {
        SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
        String objType = clazz.getSimpleName();
        
        getAuditFactory().createAuditEntry(user, getResetString(), getResetDescription(clazz),
                                            objType, name, objectId, status);
    }
    
    /**
     * The logged-in user is both actor and subject, so type, name and id all come from the user
     * object, and the status is always SUCCESS.
     */
    public static void saveLoginSuccessAuditEntry(SecurityUser user, String description) {
        getAuditFactory().createAuditEntry(user, getLoginString(), description,
        		user.getClass().getSimpleName(), user.getName(), user.getId(), SUCCESS);
    }
    
    /**
     * Uses the createAuditEntry overload that takes a user name string instead of a SecurityUser;
     * the object id is null, the status is FAILURE, and the client IP address is passed along.
     */
    public static void saveLoginFailedAuditEntry(String userName, String description, String ipAddress) {
        getAuditFactory().createAuditEntry(userName, getLoginString(), description,
        		SecurityUser.class.getSimpleName(), userName, null, FAILURE, true, ipAddress);
    }
    
    /**
     * targetUser must be non-null; its name and id become the entry's object name and id.
     */
    public static void saveLockUserAuditEntry(SecurityUser targetUser) {
        Class<?> clazz = SecurityUser.class;
        String name = targetUser.getName();
        String objectId = targetUser.getId();
        String status = "Locked";
        
        String objType = clazz.getSimpleName();
        
        // The actor argument is null here, whereas unlock passes the current user; the status is
        // the literal "Locked".
        getAuditFactory().createAuditEntry(null, getLockString(), getLockDescription(clazz), 
                                            objType, name, objectId, status);
    }
    
    /**
     * Both the actor, taken from the current-user lookup, and the target are recorded; the
     * target's name and id fill the object fields.
     */
    public static void saveUnlockUserAuditEntry(SecurityUser targetUser) {
        Class<?> clazz = SecurityUser.class;
        String name = targetUser.getName();
        String objectId = targetUser.getId();
        String status = "Unlocked";
        
        SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
        String objType = clazz.getSimpleName();
        
        getAuditFactory().createAuditEntry(user, getUnlockString(), getUnlockDescription(clazz),
                                            objType, name, objectId, status);
    }
    
    public static void saveAddUserToGroupAuditEntry(String status, Class<?> clazz,
                                                    AbstractParam<? extends Named> param,
                                                    AbstractParam<? extends Named> param2) {
        // param supplies the user's name and id, while param2 supplies only its name, which
        // becomes the group named in the description.
        saveAddUserToGroupAuditEntry(status, clazz, getNameFromParam(param), getIdFromParam(param),
                                        getNameFromParam(param2));
    }
    
    public static void saveAddUserToGroupAuditEntry(String status, Class<?> clazz,
                                                    String userName, String userId, String groupName) {
        SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
        String objType = clazz.getSimpleName();
        
        // Membership changes are logged as CREATE or DELETE events on the user, with the group
        // named only in the description.
        getAuditFactory().createAuditEntry(user, getCreateString(), 
                String.format("Added SecurityUser to Group: %s", groupName), 
                objType, userName, userId, status);
    }
    
    public static void saveRemoveUserFromGroupAuditEntry(String status, Class<?> clazz,
                                                            AbstractParam<? extends Named> param,
                                                            AbstractParam<? extends Named> param2) {
        saveRemoveUserFromGroupAuditEntry(status, clazz, getNameFromParam(param),
                                            getIdFromParam(param), getNameFromParam(param2));
    }
    
    public static void saveRemoveUserFromGroupAuditEntry(String status, Class<?> clazz,
                                                        String userName, String userId, String groupName) {
        SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
        String objType = clazz.getSimpleName();
        
        getAuditFactory().createAuditEntry(user, getDeleteString(), 
               String.format("Removed SecurityUser from Group: %s", groupName),
               objType, userName, userId, status);
    }
    
    public static void saveAddUserToTeamAuditEntry(String status, Class<?> clazz, String userName, 
                                                        String userId, String roleName, String teamName) {
        SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
        String objType = clazz.getSimpleName();
        
        // The description names both role and team, e.g. "Added SecurityUser to Role: Admin on
        // TeamSpace: Dev".
        getAuditFactory().createAuditEntry(user, getCreateString(), 
                String.format("Added SecurityUser to Role: %s on TeamSpace: %s", roleName, teamName),
                objType, userName, userId, status);
    }
    
    public static void saveAddGroupToTeamAuditEntry(String status, Class<?> clazz, String groupName, 
                                                String groupId, String roleName, String teamName) {
        SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
        String objType = clazz.getSimpleName();
        
        getAuditFactory().createAuditEntry(user, getCreateString(),
                String.format("Added Group to Role: %s on TeamSpace: %s", roleName, teamName),
                objType, groupName, groupId, status);
    }
    
    /**
     * Same shape as saveAddUserToTeamAuditEntry, but with a DELETE event and "Removed" wording;
     * the group variants swap SecurityUser for Group in the text.
     */
    public static void saveRemoveUserFromTeamAuditEntry(String status, Class<?> clazz, String userName, 
                                String id, String roleName, String teamName) {
        SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
        String objType = clazz.getSimpleName();
        
        getAuditFactory().createAuditEntry(user, getDeleteString(), 
                String.format("Removed SecurityUser from Role: %s on TeamSpace: %s", roleName, teamName),
                objType, userName, id, status);
    }
    
    public static void saveRemoveGroupFromTeamAuditEntry(String status, Class<?> clazz, String groupName, 
            String groupId, String roleName, String teamName) {
        SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
        String objType = clazz.getSimpleName();
        
        getAuditFactory().createAuditEntry(user, getDeleteString(),
                String.format("Removed Group from Role: %s on TeamSpace: %s", roleName, teamName),
                objType, groupName, groupId, status);
    }
    
    public static void savePermissionGrantedAuditEntry(String status, Class<?> clazz,
                                    String permissionName, String permissionId, String roleName, String resourceTypeName, String resourceRole) {
        SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
        
        String objType = clazz.getSimpleName();
        // The object name joins type and permission, e.g. "Component: View"; the description comes
        // from createDescription with isGranted true.
        String objName = resourceTypeName + ": " + permissionName;
        String descString = createDescription(resourceTypeName, roleName, resourceRole, true);
        
        getAuditFactory().createAuditEntry(user, getCreateString(), descString, objType, objName,
                                            permissionId, status);
    }

    public static void savePermissionRevokedAuditEntry(String status, Class<?> clazz,
                                    String permissionName, String permissionId, String roleName, String resourceTypeName, String resourceRole) {
        SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
        
        String objType = clazz.getSimpleName();
        String objName = resourceTypeName + ": " + permissionName;
        // Same as the grant path but with isGranted false, which gives "Revoked From" wording and
        // a DELETE event.
        String descString = createDescription(resourceTypeName, roleName, resourceRole, false);
        
        if (descString.equals("Empty Value Override!")) {
        	throw new RuntimeException();
        }
        
        getAuditFactory().createAuditEntry(user, getDeleteString(), descString, objType, objName,
                                            permissionId, status);
    }
    
    public static void saveObjectAddedAsAuditEntry(String status, Class<?> clazz, String name, String id,
            String teamName, SecurityResourceRole role, SecurityResource resource) {
        SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
        String objType = clazz.getSimpleName();
        
        // resource must be non-null, because its type name goes into the description; a null role
        // is written as Standard.
        String description = getMapResourceToTeamDescription(role, resource.getResourceType(), teamName);
        
        getAuditFactory().createAuditEntry(user, getCreateString(), description, objType, name,
                                            id, status);
    }
    
    public static void saveObjectRemovedAsAuditEntry(String status, Class<?> clazz, String name, String id,
                                                    String teamName, SecurityResourceRole role, SecurityResource resource) {
        SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
        String objType = clazz.getSimpleName();
        
        String description = getUnmapResourceToTeamDescription(role, resource.getResourceType(), teamName);
        getAuditFactory().createAuditEntry(user, getDeleteString(), description, objType, name,
                                            id, status);
    }
    
    public static void saveViewOutputLogAuditEntry(final String status, final Class<?> clazz) {
    	// Uses UserLookup.getUser() rather than the SecurityConfiguration lookup; if it returns
    	// null, user.getName() throws NullPointerException.
    	SecurityUser user = com.torrotix.ds.security.UserLookup.getUser();
    	String objType = clazz.getSimpleName();
    	// The current user is both actor and object, so the name and id describe who viewed the
    	// log, not the log itself.
    	getAuditFactory().createAuditEntry(user, getReadString(), "View Output Log",
                objType, user.getName(), user.getId(), status);
    }

	/**
	 * Maps the two flags to text: enable false gives "Disable maintenance mode", and
	 * operationSucceeded false gives FAILURE status; the object recorded is the acting user.
	 */
	public static void saveManageMaintenanceModeAuditEntry(boolean enable, boolean operationSucceeded) {
		String description = "Enable maintenance mode";
    	if (!enable) {
    		description = "Disable maintenance mode";
    	}
    	String status = SUCCESS;
    	if (!operationSucceeded) {
    		status = FAILURE;
    	}
		SecurityUser user = com.torrotix.ds.security.UserLookup.getUser();
		
        getAuditFactory().createAuditEntry(com.torrotix.ds.security.UserLookup.getUser(), "Manage Maintenance Mode", description,
        		        			user.getClass().getSimpleName(), user.getName(), user.getId(), status);
	}

	public static void saveSystemConfigSecurePropertyAuditEntry(String propName) {
		// The value is not included; only the property name appears in the description.
		String description = String.format("Secure system property '%s' changed.", propName);
		saveSystemConfigAuditEntry(description);
	}
	
	public static void saveSystemConfigPropertyAuditEntry(String propName, String propValue, String priorValue) {
		// The arguments are reordered to fit the sentence: priorValue fills the "from" slot and
		// propValue fills the "to" slot.
		String description = String.format("System property '%s' changed from '%s' to '%s'.", propName, priorValue, propValue);
		
		saveSystemConfigAuditEntry(description);
	}
	
	/**
	 * Event CANCEL with the fixed description "Cancel Process"; the force variant below differs
	 * only in its event and description.
	 */
	public static void saveCancelProcessAuditEntry(String status, Class<?> clazz, String objName, String objId) {
		final String objType = clazz.getSimpleName();
		final SecurityUser user = com.torrotix.ds.security.UserLookup.getUser();
		getAuditFactory().createAuditEntry(user, getCancelString(), 
				"Cancel Process", 
				objType, objName, objId, status);
	}
	
	/**
	 * Event FORCE CANCEL with the description "Force Cancel Process"; the other fields are filled
	 * as in saveCancelProcessAuditEntry.
	 */
	public static void saveForceCancelProcessAuditEntry(String status, Class<?> clazz, String objName, String objId) {
		final String objType = clazz.getSimpleName();
		final SecurityUser user = com.torrotix.ds.security.UserLookup.getUser();
		getAuditFactory().createAuditEntry(user, getForceCancelString(), 
				"Force Cancel Process", 
				objType, objName, objId, status);
	}
    
    /**
     * Assumes param and its value are non-null; a null value throws NullPointerException.
     */
    private static String getNameFromParam(AbstractParam<? extends Named> param) {
        return param.getValue().getName();
    }
    
    private static String getIdFromParam(AbstractParam<?> param) {
        // Casts the value to AbstractEntity and turns its id into a string, so a non-entity value
        // throws ClassCastException and a null id throws NullPointerException.
        return ((AbstractEntity<?>) param.getValue()).getId().toString();
    }
    
    private static String getCreateDescription(Class<?> clazz) {
        return String.format("Create %s", clazz.getSimpleName());
    }
    
    private static String getDeleteDescription(Class<?> clazz) {
        return String.format("Delete %s", clazz.getSimpleName());
    }
    
    private static String getWriteDescription(Class<?> clazz) {
        return String.format("Write %s", clazz.getSimpleName());
    }
    
    /**
     * Reset, lock and unlock descriptions exist only for SecurityUser.class. Any other class
     * throws RuntimeException, and because this runs before createAuditEntry, no entry is written.
     */
    private static String getResetDescription(Class<?> clazz) {
        String result = null;
        if (clazz.equals(SecurityUser.class)) {
            result = "Reset SecurityUser Password";
        }
        else {
            throw new RuntimeException("Tried to create invalid audit entry");
        }
        return result;
    }
    
    private static String getLockDescription(Class<?> clazz) {
        String result = null;
        if (clazz.equals(SecurityUser.class)) {
            result = "Lock SecurityUser";
        }
        else {
            throw new RuntimeException("Tried to create invalid audit entry");
        }
        return result;
    }
    
    private static String getUnlockDescription(Class<?> clazz) {
        String result = null;
        if (clazz.equals(SecurityUser.class)) {
            result = "Unlock SecurityUser";
        }
        else {
            throw new RuntimeException("Tried to create invalid audit entry");
        }
        return result;
    }
    
    private static String getCreateString() {
        return CREATE_EVENT;
    }
    
    private static String getDeleteString() {
        return DELETE_EVENT;
    }
    
    private static String getWriteString() {
        return WRITE_EVENT;
    }
    
    private static String getLockString() {
        return LOCK_USER_EVENT;
    }

    private static String getUnlockString() {
        return UNLOCK_USER_EVENT;
    }
    
    private static String getResetString() {
        return RESET_EVENT;
    }
    
    private static String getReadString() {
    	// Yields "READ", matching the upper-case style of the other event constants.
    	return "Read".toUpperCase();
    }
    
    private static String getCancelString() {
    	return CANCEL_EVENT;
    }

    private static String getForceCancelString() {
    	return FORCE_CANCEL_EVENT;
    }
    
    private static String getLoginString() {
        return LOGIN_EVENT;
    }
    
    private static String getSystemConfigurationString() {
    	return SYSTEM_CONFIGURATION_EVENT;
    }
    
    /**
     * A null role is reported as Standard, e.g. "Added Component to TeamSpace: Dev as
     * SecurityResourceRole: Standard"; type must be non-null.
     */
    private static String getMapResourceToTeamDescription(SecurityResourceRole role, SecurityResourceType type,
            String teamName) {

        String result = null;
        String typeString = type.getName();

        if (role == null) {
            result = String.format("Added %s to TeamSpace: %s as SecurityResourceRole: Standard", typeString, teamName);
        }
        else {
            result = String.format("Added %s to TeamSpace: %s as SecurityResourceRole: %s", typeString, teamName, role.getName());
        }
        return result;
    }

    private static String getUnmapResourceToTeamDescription(SecurityResourceRole role, SecurityResourceType type,
            String teamName) {

        String result = null;
        String typeString = type.getName();

        if (role == null) {
            result = String.format("Removed %s from TeamSpace: %s as SecurityResourceRole: Standard", typeString, teamName);
        }
        else {
            result = String.format("Removed %s from TeamSpace: %s as SecurityResourceRole: %s", typeString, teamName, role.getName());
        }
        return result;
    }
    
    /**
     * Looked up on every call rather than cached, so each entry goes to whatever factory
     * FactoryLookup returns at that moment.
     */
    private static AuditFactory getAuditFactory() {
        return FactoryLookup.getAuditFactory();
    }
    
    /**
     * Builds the permission description. For the Web UI, System Settings and Server Configuration
     * types only the role is named, e.g. "Permission Granted to Role: Admin"; for any other type
     * "on Type:" is added. resourceTypeName must be non-null, because equals is called on it.
     */
    private static String createDescription(final String resourceTypeName, final String roleName, final String resRole, final boolean isGranted) {
    	final String actionType;
    	if (isGranted) {
        	actionType = "Granted to";
        } else {
        	actionType = "Revoked From";
        }
    	
    	final String desc;
    	// String equality is case-sensitive, so "web ui" would take the else branch.
    	if (resourceTypeName.equals("Web UI")||resourceTypeName.equals("System Settings")||resourceTypeName.equals("Server Configuration")) {
    		desc = String.format("Permission %s Role: %s", actionType, roleName);
    	} else {
    		// StringUtils.isEmpty is true for both null and "", so either one falls back to
    		// Standard.
    		if (StringUtils.isEmpty(resRole)) {
        		desc = String.format("Permission %s Role: %s on Type: %s", actionType, roleName, "Standard");
        	} else {
        		desc = String.format("Permission %s Role: %s on Type: %s", actionType, roleName, resRole);
        	}
    	}
    	
    	return desc;
    }
    
    /**
     * Every system-configuration entry is SUCCESS and records the acting user as the object, with
     * the change itself carried only in the description.
     */
    private static void saveSystemConfigAuditEntry(String description) {
    	SecurityUser user = com.torrotix.ds.security.UserLookup.getUser();
		getAuditFactory().createAuditEntry(user, getSystemConfigurationString(), description,
        		        							user.getClass().getSimpleName(), user.getName(), user.getId(), SUCCESS);
	}
    
}
