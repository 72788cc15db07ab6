/*
 * Resolves a single sign-on user's security groups from an HTTP header during authorization.
 * getCallbacks asks for the header named by the realm's groups-header property, and getUserGroups
 * later reads that same callback back from index zero. getUserGroups splits the header value into
 * names, optionally filters them through the realm's regex, maps each through the realm's group
 * mapper, then finds or creates each mapped group in the realm. Realm settings are read afresh on
 * every call, and newly created groups are saved through the transaction manager's current
 * session.
 */
package com.torrotix.security.authorization.sso;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.persistence.hibernate.TxManagerReference;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authentication.HttpHeaderCallback;
import com.torrotix.security.authorization.AuthorizationException;
import com.torrotix.security.authorization.AuthorizationModule;
import com.torrotix.security.persistence.GroupFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.callback.Callback;

import org.apache.log4j.Logger;

public class SingleSignOnAuthorizationModule implements AuthorizationModule {
    private static final Logger log = Logger.getLogger(SingleSignOnAuthorizationModule.class);

    /**
     * Supplies the session used to persist groups that getUserGroups creates.
     */
    private final TxManagerReference txman;

    public SingleSignOnAuthorizationModule() {
        this(UDTxManagerReference.INSTANCE);
    }

    /**
     * Package-private so a different transaction manager reference can be supplied; null is
     * rejected at construction.
     */
    SingleSignOnAuthorizationModule(TxManagerReference txman) {
        this.txman = Objects.requireNonNull(txman);
    }

    @Override
    public Callback[] getCallbacks(AuthorizationRealm realm) {
        SingleSignOnAuthorizationProperties props = new SingleSignOnAuthorizationProperties(realm);
        // Exactly one callback is returned, and getUserGroups depends on it sitting at index zero
        // of the array passed back to it.
        return new Callback[] {new HttpHeaderCallback(props.getGroupsHeaderName())};
    }

    @Override
    public Group[] getUserGroups(SecurityUser user, AuthorizationRealm realm, Map<String, Object> context, Callback[] authorizationCallbacks)
    throws AuthorizationException {
        SingleSignOnAuthorizationProperties props = new SingleSignOnAuthorizationProperties(realm);
        // Casts the first callback, so the array must be the one built by getCallbacks or must
        // hold an HttpHeaderCallback first.
        HttpHeaderCallback callback = (HttpHeaderCallback) authorizationCallbacks[0];
        String groupsHeader = callback.getHeaderValue();
        String groupsDelim = props.getGroupsDelimiter();
        String groupsRegex = props.getGroupsRegex();
        Set<String> groupNames = new HashSet<>();
        // String.split treats the delimiter as a regular expression and falls back to a comma;
        // "dev,ops,,qa" yields dev, ops, an empty string and qa, while trailing empty pieces are
        // dropped.
        String[] headerGroupNames = groupsHeader.split(groupsDelim != null ? groupsDelim : ",");
        Set<String> validHeaderGroupNames = new HashSet<>();
        // With a regex, only names it matches survive, reduced to the matched text; without one,
        // every split piece is passed on unchanged, with duplicates collapsed by the set.
        if (groupsRegex != null) {
            validHeaderGroupNames = getMatchedGroupNames(headerGroupNames, groupsRegex);
        } else {
            validHeaderGroupNames = new HashSet<>(Arrays.asList(headerGroupNames));
        }
        for (String headerGroupName : validHeaderGroupNames) {
            log.debug("Found SSO group '" + headerGroupName + "' for user '" + user.getName() + "'.");
            // Header names with no mapping contribute nothing, and neither does any name when no
            // mapper is configured.
            String[] mappedGroupNames = props.getMappedGroups(headerGroupName);
            if (mappedGroupNames != null) {
                Collections.addAll(groupNames, mappedGroupNames);
            }
        }

        Set<Group> groups = new HashSet<>();
        // With no mapped names, the group factory is never consulted and an empty array is
        // returned.
        if (!groupNames.isEmpty()) {
            GroupFactory manager = FactoryLookup.getGroupFactory();
            for (String groupName : groupNames) {
                Group group = null;
                log.debug("Checking for existing group '" + groupName + "'.");
                if (manager.groupExists(realm, groupName)) {
                    log.debug("Found existing group '" + groupName + "'.");
                    group = manager.getGroupByName(realm, groupName);
                }
                else {
                    try {
                        group = manager.createGroup(realm, groupName);
                        log.debug("Created security group '" + groupName + "' from SSO.");
                    }
                    catch (AirSecurityException e) {
                        // A creation failure aborts the whole lookup instead of returning a
                        // partial group list.
                        throw new AuthorizationException(e);
                    }

                    // Only newly created groups are saved here; existing ones were loaded through
                    // the factory.
                    txman.getSession().save(group);
                }

                groups.add(group);
            }
        }

        return groups.toArray(new Group[groups.size()]);
    }

    /**
     * Uses find, so the pattern may match anywhere in a name. With no capturing group the whole
     * match is kept; otherwise only group 1 is, so "cn=(\\w+)" on "cn=devs,ou=x" gives "devs". A
     * null or empty capture, such as an optional group that did not take part, drops the name.
     */
    private Set<String> getMatchedGroupNames(String[] groupNames, String regex) {
        Set<String> groupsResult = new HashSet<>();
        Pattern pattern = Pattern.compile(regex);
        for (String groupName: groupNames) {
            Matcher matcher = pattern.matcher(groupName);
            if (matcher.find()) {
                String groupResult = "";
                if (matcher.groupCount() == 0) {
                    groupResult = matcher.group(0);
                } else {
                    groupResult = matcher.group(1);
                }
                if (groupResult != null && groupResult.length() > 0) {
                    groupsResult.add(groupResult);
                }
            }
        }
        return groupsResult;
    }
}
