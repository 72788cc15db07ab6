/*
 * Reads the LDAP group lookup settings of one authorization realm once, at construction, and holds
 * them for LdapAuthorizationModule. The search-related settings are read only when a group base is
 * configured. A group mapper is looked up by id or, with none configured, a default is built that
 * keeps names unchanged.
 */
package com.torrotix.security.authorization.ldap;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.GroupMapper;

import org.apache.commons.lang.StringUtils;

public class LdapAuthorizationProperties {
    
    public static final String GROUP_ATTRIBUTE_PROPERTY = "group-attribute";
    public static final String GROUP_BASE_PROPERTY = "group-base";
    public static final String GROUP_SEARCH_PROPERTY = "group-search";
    public static final String GROUP_SEARCH_SUBTREE_PROPERTY = "group-search-subtree";
    public static final String GROUP_SEARCH_ITERATIVE_PROPERTY = "group-search-iterative";
    public static final String GROUP_NAME_PROPERTY = "group-name";
    public static final String GROUP_MAPPER_PROPERTY = "group-mapper";

    private final String groupAttribute;
    private final String groupBase;
    /**
     * Defaults: subtree search on, iterative search off, and empty search and name settings, which
     * leave group search disabled.
     */
    private boolean groupSearchSubtree = true;
    private boolean groupSearchIterative = false;
    private String groupSearch = "";
    private String groupName = "";
    private GroupMapper groupMapper; 
    
    protected LdapAuthorizationProperties(AuthorizationRealm realm) {
        groupAttribute = realm.getProperty(GROUP_ATTRIBUTE_PROPERTY);
        groupBase = realm.getProperty(GROUP_BASE_PROPERTY);
        // Without a group base, the search filter, subtree flag and name attribute are not read,
        // so only the attribute mode can apply.
        if (StringUtils.isNotEmpty(groupBase)) {
            groupSearch = realm.getProperty(GROUP_SEARCH_PROPERTY);
            String subtree = realm.getProperty(GROUP_SEARCH_SUBTREE_PROPERTY);
            if (subtree != null) {
                // Any value other than "true", in any letter case, turns subtree search off.
                groupSearchSubtree = Boolean.valueOf(subtree);
            }
            groupName = realm.getProperty(GROUP_NAME_PROPERTY);
        }
        // A missing setting reads as false.
        groupSearchIterative = Boolean.valueOf(realm.getProperty(GROUP_SEARCH_ITERATIVE_PROPERTY));
        String groupMapperId = realm.getProperty(GROUP_MAPPER_PROPERTY);
        if (groupMapperId != null) {
            this.groupMapper = FactoryLookup.getGroupMapperFactory().getGroupMapperById(groupMapperId);
        }
        else {
            // create a default mapper that leaves group names unchanged
            try {
                groupMapper = new GroupMapper("Default Mapper");
                // The pattern .* with replacement $0 maps each name to the whole matched text,
                // that is to itself; cn=dev stays cn=dev.
                groupMapper.addGroupMapping(".*", "$0");
            }
            catch (AirSecurityException e) {
                // A failure here becomes an unchecked exception, so construction does not finish
                // without a default mapper on this path.
                throw new RuntimeException("Failure to set up default group mapper", e);
            }
        }
    }
    
    public String getGroupAttribute() {
        return groupAttribute;
    }

    public String getGroupSearchBase() {
        return groupBase;
    }


    public boolean isGroupSearchSubtree() {
        return groupSearchSubtree;
    }


    public String getGroupSearch() {
        return groupSearch;
    }


    public String getGroupName() {
        return groupName;
    }

    
    public boolean isGroupSearchIterative() {
        return groupSearchIterative;
    }

    
    public GroupMapper getGroupMapper() {
        return groupMapper;
    }

    /**
     * Returns null only when no mapper is set; otherwise whatever the mapper produces for the raw
     * directory name.
     */
    public String[] getMappedGroups(String ldapGroupName) {
        String[] mappedGroupNames = null;
        if (groupMapper != null) {
            mappedGroupNames = groupMapper.map(ldapGroupName);
        }
        return mappedGroupNames;
    }
}
