/*
 * Holds one role restriction, made of a role ID and an optional resource-role ID, and converts
 * restrictions to and from the strings that AbstractTaskActivity stores. One restriction is
 * written as "roleId|resourceRoleId", and a list joins these with commas. Parsing also looks up
 * display names for the IDs, so names are filled only on instances built by fromString.
 */
package com.torrotix.ds.subsys.task.domain.activity;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityResourceRole;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Represents a role restriction for an activity.
 */
public class ActivityRoleRestriction {
    
    
    /**
     * Ties each context type to the secured domain class it refers to.
     */
    public enum RoleRestrictionContextType {
        APPLICATION(Application.class),
        ENVIRONMENT(Environment.class),
        COMPONENT(Component.class);
        
        private Class<? extends UDSecured> securedClass;
        
        private RoleRestrictionContextType(Class<? extends UDSecured> typeClass) {
            this.securedClass = typeClass;
        }
        
        public Class<? extends UDSecured> getSecuredClass() {
            return securedClass;
        }
    }
    
    // Static
    //-----------------------------------------------------------------------------------------------------------------
    public static ActivityRoleRestriction fromString(String restrictionString) {
        // String.split drops trailing empty parts, so "r1|" gives one part and no resource role,
        // matching what toString writes when there is none. A lone "|" gives zero parts and is
        // rejected, as are three or more parts such as "a|b|c".
        String[] parts = restrictionString.split("\\|");
        if ((parts.length < 1) || (parts.length > 2)) {
            throw new RuntimeException("Unexpected restriction string formatting: " + restrictionString);
        }
        ActivityRoleRestriction result = new ActivityRoleRestriction();

        result.roleId = parts[0];
        // A role that no longer exists leaves roleName null instead of failing; the same holds for
        // the resource-role name below.
        Role role = FactoryLookup.getRoleFactory().getRoleById(result.roleId);
        if (role != null) {
            result.roleName = role.getName();
        }
        if (parts.length == 2) {
            result.resourceRoleId = parts[1];
            SecurityResourceRole resourceRole = 
                    FactoryLookup.getResourceRoleFactory().getResourceRoleById(result.resourceRoleId);
            if (resourceRole != null) {
                result.resourceRoleName = resourceRole.getName();
            }
        }
        
        return result;
    }
    
    public static String toString(ActivityRoleRestriction restriction) {
        // The pipe is always written, even with no resource role, giving for example "r1|"; a null
        // role ID is written as the text "null".
        String result = restriction.getRoleId() + "|";
        if (restriction.getResourceRoleId() != null) {
            result += restriction.getResourceRoleId();
        }
        
        return result;
    }
    
    public static List<ActivityRoleRestriction> listFromString(String restrictionsString) {
        List<ActivityRoleRestriction> result = new ArrayList<>();
        // Empty segments from doubled or trailing commas are skipped; for example, "r1|,,r2|x,"
        // yields two restrictions.
        String[] restrictions = restrictionsString.split(",");
        for (String restriction : restrictions) {
            if (!restriction.isEmpty()) {
                result.add(fromString(restriction));
            }
        }
        
        return result;
    }
    
    public static String listToString(Collection<ActivityRoleRestriction> restrictions) {
        String result = "";
        for (ActivityRoleRestriction restriction : restrictions) {
            // A comma goes before every entry after the first. Because each entry contains a pipe,
            // result is non-empty from the first entry on, so no leading comma appears.
            if (!StringUtils.isEmpty(result)) {
                result += ",";
            }
            result += ActivityRoleRestriction.toString(restriction);
        }
        
        return result;
    }
    
    // Members
    //-----------------------------------------------------------------------------------------------------------------
    private String roleId;
    private String resourceRoleId;
    private String roleName;
    private String resourceRoleName;
    
    // Constructor
    //-----------------------------------------------------------------------------------------------------------------
    private ActivityRoleRestriction() {
    }
    
    /**
     * Names stay null on instances built here; only fromString looks them up.
     */
    public ActivityRoleRestriction(String roleId, String resourceRoleId) {
        this.roleId = roleId;
        this.resourceRoleId = resourceRoleId;
    }
    
    public String getRoleId() {
        return roleId;
    }

    public String getResourceRoleId() {
        return resourceRoleId;
    }

    public String getRoleName() {
        return roleName;
    }
    
    public String getResourceRoleName() {
        return resourceRoleName;
    }
}
