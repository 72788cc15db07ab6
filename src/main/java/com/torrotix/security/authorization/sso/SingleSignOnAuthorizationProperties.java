/*
 * Reads a realm's single sign-on group settings once at construction and holds them for the
 * authorization module. These are the header carrying group names, an optional filter regex, an
 * optional delimiter, and the group mapper resolved from its stored id.
 */
package com.torrotix.security.authorization.sso;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.GroupMapper;

public class SingleSignOnAuthorizationProperties {
    public static final String GROUPS_HEADER_PROPERTY = "groups-header";
    public static final String GROUPS_REGEX_PROPERTY = "groups-regex";
    public static final String GROUPS_DELIMITER_PROPERTY = "groups-delim";
    public static final String GROUP_MAPPER_PROPERTY = "group-mapper";

    private final String groupsHeaderName;
    private final GroupMapper groupMapper;
    private final String groupsRegex;
    private final String groupsDelimiter;

    protected SingleSignOnAuthorizationProperties(AuthorizationRealm realm) {
        String groupRegex = realm.getProperty(GROUPS_REGEX_PROPERTY);
        // An empty regex is treated as absent, so callers only need a null check; the delimiter
        // gets no such treatment.
        if (groupRegex != null && groupRegex.isEmpty()) {
            groupRegex = null;
        }
        this.groupsRegex = groupRegex;

        this.groupsHeaderName = realm.getProperty(GROUPS_HEADER_PROPERTY);

        this.groupsDelimiter = realm.getProperty(GROUPS_DELIMITER_PROPERTY);

        String groupMapperId = realm.getProperty(GROUP_MAPPER_PROPERTY);
        // The mapper is looked up by id at construction, so each new instance reflects the realm's
        // current setting.
        this.groupMapper = FactoryLookup.getGroupMapperFactory().getGroupMapperById(groupMapperId);
    }

    public String getGroupsHeaderName() {
        return groupsHeaderName;
    }

    public GroupMapper getGroupMapper() {
        return groupMapper;
    }

    /**
     * Returns null rather than an empty array when no mapper is configured, and otherwise whatever
     * the mapper returns, so callers must check for null.
     */
    public String[] getMappedGroups(String ldapGroupName) {
        String[] mappedGroupNames = null;
        if (groupMapper != null) {
            mappedGroupNames = groupMapper.map(ldapGroupName);
        }

        return mappedGroupNames;
    }

    public String getGroupsRegex() {
        return groupsRegex;
    }

    public String getGroupsDelimiter() {
        return groupsDelimiter;
    }
}
