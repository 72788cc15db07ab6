/*
 * Resolves a user's groups from an LDAP directory and turns them into application Group objects,
 * creating any group not yet stored. getUserGroups takes the directory context, user DN and user
 * name from an authorization context map, or opens its own context and looks the DN up when the
 * realm defines a user pattern or user search. Group names then come either from a group attribute
 * on the user entry or from a group search, optionally repeated for each newly found group, pass
 * through the realm's group mapper, and are resolved or created in getGroups. ldapGroupExists
 * separately checks whether a named group exists in the directory.
 */
package com.torrotix.security.authorization.ldap;

import static org.apache.commons.lang3.StringUtils.isEmpty;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.persistence.hibernate.TxManagerReference;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authentication.ldap.LdapConnectionProperties;
import com.torrotix.security.authentication.ldap.LdapLoginException;
import com.torrotix.security.authentication.ldap.LdapLoginModule;
import com.torrotix.security.authentication.ldap.LdapUtil;
import com.torrotix.security.authorization.AuthorizationException;
import com.torrotix.security.authorization.AuthorizationModule;
import com.torrotix.security.persistence.GroupFactory;

import java.text.MessageFormat;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;
import javax.security.auth.callback.Callback;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.log4j.Logger;

public class LdapAuthorizationModule implements AuthorizationModule {

    private static final Logger log = Logger.getLogger(LdapAuthorizationModule.class);
    
    /**
     * Keys under which getUserGroups reads the directory context, user DN and user name from the
     * authorization context map.
     */
    public static final String CONTEXT_AUTHORIZATION_CONTEXT_PROPERTY = "LDAPInitialDirectoryContext";
    public static final String USER_DN_AUTHORIZATION_CONTEXT_PROPERTY = "UserDN";
    public static final String USER_NAME_AUTHORIZATION_CONTEXT_PROPERTY = "UserName";
    
    /**
     * A group found by search, identified by its DN together with one value of its name attribute.
     * Equality covers both fields, so one DN with two name values gives two entries; the set of
     * entries removes duplicates and keeps iterative searches from revisiting a group.
     */
    private static class LdapEntry {
        String dn;
        
        String name;
        
        public LdapEntry(String dn, String name) {
            this.dn = dn;
            this.name = name;
        }
        
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }

            if (obj == this) {
                return true;
            }
            
            if (obj.getClass() != getClass()) {
                return false;
            }

            LdapEntry rhs = (LdapEntry) obj;
            return new EqualsBuilder()
                .append(dn, rhs.dn)
                .append(name, rhs.name)
                .isEquals();
        }
        
        @Override
        public int hashCode() {
            return new HashCodeBuilder()
                .append(dn)
                .append(name)
                .toHashCode();
        }
        
        @Override
        public String toString() {
        	return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
        	    .append("dn", dn)
        		.append("name", name)
        		.toString();
        }
    }
    
    private final TxManagerReference txman;
    private final LdapUtil util;
    
    /**
     * The default constructor uses a new LdapUtil and the shared transaction manager reference;
     * the package-private one accepts replacements and rejects null for either.
     */
    public LdapAuthorizationModule() {
        this(new LdapUtil(), UDTxManagerReference.INSTANCE);
    }
    
    LdapAuthorizationModule(LdapUtil util, TxManagerReference txman) {
        this.util = Objects.requireNonNull(util);
        this.txman = Objects.requireNonNull(txman);
    }
    
    @Override
	public Callback[] getCallbacks(AuthorizationRealm realm) {
        // No callbacks are needed; everything comes from the authorization context map or the
        // realm settings.
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
	public Group[] getUserGroups(SecurityUser user, AuthorizationRealm realm, Map<String, Object> authorizationContext,
            Callback[] authorizationCallbacks) throws AuthorizationException {
        InitialDirContext directoryContext = (InitialDirContext) authorizationContext.get(CONTEXT_AUTHORIZATION_CONTEXT_PROPERTY);
        String userDN = (String) authorizationContext.get(USER_DN_AUTHORIZATION_CONTEXT_PROPERTY);
        String userName = (String) authorizationContext.get(USER_NAME_AUTHORIZATION_CONTEXT_PROPERTY);
        
        LdapConnectionProperties connectionProps = new LdapConnectionProperties(realm);
        InitialDirContext createdContext = null;
        // only fetch a new LDAP context if a user pattern or user search is specified in the realm configuration
        if (isNotEmpty(connectionProps.getUserPattern()) || isNotEmpty(connectionProps.getUserSearch())) {
            try {
                createdContext = util.createContext(connectionProps);
                directoryContext = createdContext;
                userDN = util.findUserDN(directoryContext, connectionProps, userName);
            }
            catch (LdapLoginException e) {
                // The freshly created context is closed before the failure is reported as an
                // AuthorizationException.
                util.closeContext(createdContext);
                throw new AuthorizationException("LdapAuthorizationModule could not construct an InitialLdapContext object from provided properties.", e); 
            }
        }
        
        Set<String> groupNames = Collections.emptySet();
        try {
            // These checks sit inside the try so the finally block still runs closeContext when
            // they throw.
            if (isEmpty(userDN)) {
                throw new AuthorizationException("LdapAuthorizationModule expected a user DN value in the context as '" 
                        + USER_DN_AUTHORIZATION_CONTEXT_PROPERTY + "'.");
            }
            if (isEmpty(userName)) {
                throw new AuthorizationException("LdapAuthorizationModule expected a user name value in the context as '" 
                        + USER_NAME_AUTHORIZATION_CONTEXT_PROPERTY + "'.");
            }
            
            LdapAuthorizationProperties props = new LdapAuthorizationProperties(realm);
            // A configured group attribute takes precedence over a group search; with neither, the
            // set stays empty and getGroups returns an empty array.
            if (isNotEmpty(props.getGroupAttribute())) {
                groupNames = lookupGroupNamesByAttribute(props, directoryContext, userDN, userName);
            }
                else if (isNotEmpty(props.getGroupSearch())) {
                    groupNames = lookupGroupNamesBySearch(props, directoryContext, userDN, userName);
                }
        }
        finally {
            // Only the context created in this method is passed to closeContext; a context taken
            // from the map is left to the caller.
            util.closeContext(createdContext);
        }
        
        return getGroups(realm, groupNames);
    }

    /**
     * Reads the group attribute from the user's entry and, when iterative search is on, reads the
     * same attribute from each group value found, treating that value as a DN. Worked case: the
     * user lists cn=A, cn=A lists cn=B, cn=B lists cn=A; A and B are queued once each and the
     * repeat of A is ignored, so the loop ends. The raw values are then mapped through the realm's
     * group mapper.
     */
    protected Set<String> lookupGroupNamesByAttribute(LdapAuthorizationProperties props, 
                    InitialDirContext ldapContext, String userDN, String userName) throws AuthorizationException {
        log.debug("LDAP Group Definition: Attribute");
        String groupAttrName = props.getGroupAttribute();
        boolean isIterativeGroupSearch = props.isGroupSearchIterative();

        // group names in the LDAP structure
        Set<String> ldapGroupNames = new HashSet<>();
        // search for group membership based on a user attribute.
        try {
        	Queue<String> searchParamQueue = new ArrayDeque<>();
        	// The loop starts at the user DN and then drains the queue; poll returns null once it
        	// is empty, which ends the loop.
        	for (String searchDn = userDN; searchDn != null; searchDn = searchParamQueue.poll()) {
        		// skip values that are not valid DNs
        		if (!isValidDn(searchDn)) {
        			continue;
        		}
	            Attributes attrs = ldapContext.getAttributes(searchDn, new String[] {groupAttrName});
	            Attribute atr = attrs.get(groupAttrName);
	            if (atr != null) {
	                NamingEnumeration<String> enu = (NamingEnumeration<String>) atr.getAll();
	                while (enu.hasMore()) {
	                    String ldapGroupName = enu.next();
	                    // this is a group name, but unmapped
	                    if (log.isDebugEnabled()) {
	                        log.debug(String.format("Found LDAP group value '%s' for user '%s' ( '%s' '%s' ).", 
	                            ldapGroupName, userName, searchDn, groupAttrName));
	                    }
	                    // Only a value not seen before is queued, which removes duplicates and
	                    // stops cycles between groups that list each other.
	                    boolean newLdapGroup = ldapGroupNames.add(ldapGroupName);
	                    if (newLdapGroup && isIterativeGroupSearch) {
	                    	searchParamQueue.add(ldapGroupName);
	                    }
	                }
	            }
        	}
        }
        catch (NamingException e) {
            // Any naming failure ends the lookup, discarding groups already found, and is reported
            // against the user DN.
            throw new AuthorizationException(String.format("Group attribute %s search failed for user %s: %s",
                            groupAttrName, userDN, e.getMessage()), e);
        }
        
        // apply group mapping to the group names
        Set<String> mappedGroupNames = new HashSet<>();
		// Each raw name can map to several application group names; all of them are collected into
		// one set.
		ldapGroupNames.stream().map(props::getMappedGroups)
				.forEach(groups -> Collections.addAll(mappedGroupNames, groups));
        
        return mappedGroupNames;
    }
    
	/**
	 * A value counts as a DN when javax.naming.ldap.LdapName accepts it; the parse error is only
	 * logged at debug level.
	 */
	private boolean isValidDn(String dn) {
		try {
			new LdapName(dn);
		}
		catch (InvalidNameException e) {
			// not important
			log.debug(e);
			return false;
		}
		return true;
	}

    /**
     * Runs the configured filter under the group base with {0} replaced by the escaped DN and {1}
     * by the escaped name, first of the user, then of each newly found group when iterative search
     * is on. Worked case: filter (member={0}) and user DN cn=bob,ou=people give
     * (member=cn=bob,ou=people); a match cn=dev,ou=groups named dev is recorded and, if iterative,
     * searched next as (member=cn=dev,ou=groups).
     */
    protected Set<String> lookupGroupNamesBySearch(LdapAuthorizationProperties props, InitialDirContext context,
            String userDN, String userName) throws AuthorizationException {
        
        log.debug("LDAP Group Definition: Search");
        
        Set<LdapEntry> ldapGroups = new HashSet<>();
        
        String groupSearchBase = props.getGroupSearchBase();
        String groupSearchQuery = props.getGroupSearch();
        String groupNameAttr = props.getGroupName();
        boolean isIterativeGroupSearch = props.isGroupSearchIterative();
		// The filter is a MessageFormat pattern, so single quotes and braces in it follow
		// MessageFormat rules rather than appearing literally.
		MessageFormat searchFormat = new MessageFormat(groupSearchQuery);
		
		Queue<LdapEntry> searchParamQueue = new ArrayDeque<>();
		LdapEntry searchParam;
		for (searchParam = new LdapEntry(userDN, userName); searchParam != null; searchParam = searchParamQueue.poll()) {
			String searchDN = searchParam.dn;
			String searchName = searchParam.name;
			String search = searchFormat.format(new String[] {escapeSearch(searchDN),
					escapeSearch(searchName)});
			log.debug("LDAP Group Search: " + search);
            // The lambda cannot throw the checked NamingException, so the first one is kept in
            // this one-element array; later results are skipped and the exception is rethrown once
            // iteration ends.
            final NamingException[] ex = { null };
			try {
				util.search(context, groupSearchBase, search,
						new String[] { groupNameAttr }, props.isGroupSearchSubtree())
						.forEach(result -> {
                            if (ex[0] == null) {
                                String ldapGroupDN = result.getNameInNamespace();
                                try {
                                    parseGroupsFromSearchResult(result, ldapGroupDN, groupNameAttr,
                                            isIterativeGroupSearch, searchParamQueue, ldapGroups, userName);
                                }
                                catch (NamingException e) {
                                    ex[0] = e;
                                }
                            }
						});
                if(ex[0] != null) {
                    throw ex[0];
                }
			}
			catch (NamingException e) {
				// A failed search for any queued entry aborts the whole lookup, discarding groups
				// already found.
				throw new AuthorizationException(String.format("Group tree search failed for user %s: %s",
						userDN, e.getMessage()), e);
			}
		}
        
        // apply group mapping to the group names
        Set<String> mappedGroupNames = new HashSet<>();
        // Mapping uses only the name value; the DN served only to drive further searches.
        for (LdapEntry ldapGroup : ldapGroups) {
            String ldapGroupName = ldapGroup.name;
            String[] mappedGroups = props.getMappedGroups(ldapGroup.name);
            for (String mappedGroupName : mappedGroups) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Mapped LDAP Group Name '%s' to Group '%s'", ldapGroupName, mappedGroupName));
                }
                mappedGroupNames.add(mappedGroupName);
            }
        }
        return mappedGroupNames;
    }

	@SuppressWarnings("unchecked")
	private void parseGroupsFromSearchResult(SearchResult result, String ldapGroupDN, String groupNameAttr,
			boolean isIterativeGroupSearch, Queue<LdapEntry> searchParamQueue, Set<LdapEntry> ldapGroups, String userName)
			throws NamingException {
	    // Results without the name attribute add nothing; each value of the attribute becomes its
	    // own entry sharing the result's DN.
	    Attributes attrs = result.getAttributes();
	    Attribute atr = attrs.get(groupNameAttr);
	    if (atr == null) {
	        return;
	    }
	    NamingEnumeration<String> enu = (NamingEnumeration<String>) atr.getAll();
	    while (enu.hasMore()) {
	        String ldapGroupName = enu.next();
	        // this is a group name, but unmapped
	        if (log.isDebugEnabled()) {
	            log.debug(String.format("Found LDAP Group Name:%s (%s) for User:%s",
	                    ldapGroupName, ldapGroupDN, userName));
	        }
	        LdapEntry ldapGroup = new LdapEntry(ldapGroupDN, ldapGroupName);
	        boolean newLdapGroup = ldapGroups.add(ldapGroup);
	        // Only first-seen entries are queued, so a group reachable by several paths is
	        // searched once.
	        if (newLdapGroup && isIterativeGroupSearch) {
	        	searchParamQueue.add(ldapGroup);
	        }
	    }
	}

    /**
     * Blank names are skipped; each other name resolves to the stored group of that realm or to a
     * newly created one, which is saved in the current session. An empty or all-blank input yields
     * an empty array.
     */
    private Group[] getGroups(AuthorizationRealm realm, Set<String> groupNames) throws AuthorizationException {
        GroupFactory manager = FactoryLookup.getGroupFactory();
        Set<Group> groups = new HashSet<>();
        if (!groupNames.isEmpty()) {
            for (String groupName : groupNames) {
                if (isNotBlank(groupName)) {
                    Group group = null;
                    if (log.isDebugEnabled()) {
                        log.debug("Checking for existing group '" + groupName + "'.");
                    }
                    if (manager.groupExists(realm, groupName)) {
                        if (log.isDebugEnabled()) {
                            log.debug("Found existing group '" + groupName + "'.");
                        }
                        group = manager.getGroupByName(realm, groupName);
                    }
                    else {
                        // A creation error is wrapped as an AuthorizationException naming the
                        // group, and the remaining names are not resolved.
                        try {
                            group = manager.createGroup(realm, groupName);
                            if (log.isDebugEnabled()) {
                                log.debug("Created security group '" + groupName + "' from LDAP.");
                            }
                        }
                        catch (AirSecurityException e) {
                            throw new AuthorizationException(
                                    String.format("Group creation failed for group %s: %s",
                                            groupName, e.getMessage()), e);
                        }
                        txman.getSession().save(group);
                    }
                    groups.add(group);
                }
            }
        }
        return groups.toArray(new Group[groups.size()]);
    }
    
    // escape special characters in LDAP search filter values
    private String escapeSearch(String s) {
        String search = s;
        search = StringUtils.replace(search, "\\", "\\5c");
        search = StringUtils.replace(search, "(", "\\28");
        search = StringUtils.replace(search, ")", "\\29");
        search = StringUtils.replace(search, "*", "\\2A");
        return search;
    }

	/**
	 * Opens its own context from the realm's connection settings and closes it after each check.
	 * An empty group-name setting means groupName is taken as a DN and checked by reading its
	 * attributes; otherwise it is matched with a filter nameAttribute=groupName under the group
	 * base.
	 */
	public boolean ldapGroupExists(String groupName, AuthorizationRealm realm) throws Exception {
		InitialDirContext context = this.util.createContext(new LdapConnectionProperties(realm));

		LdapAuthorizationProperties authorizationProperties = new LdapAuthorizationProperties(realm);
		String searchParameter = authorizationProperties.getGroupName();
		// This indicates that search mechanism is group attribute
		if (searchParameter.isEmpty()) {
			log.debug("Import LDAP Group using Attribute");
			try {
				// Any NamingException here, including an entry that does not exist, counts as the
				// group not existing.
				context.getAttributes(groupName);
				return true;
			} catch (NamingException e) {
				if (log.isDebugEnabled()) {
				    log.debug("Group attribute search failed for group name " + groupName);
				}
				return false;
            } finally {
                context.close();
            }
		}

		log.debug("Import LDAP Group using Search");

		// groupName goes into the filter unescaped, so names containing any of the login module's
		// invalid characters are rejected before searching.
		if (StringUtils.containsAny(groupName, LdapLoginModule.getInvalidChars())) {
			context.close();
			throw new TranslatableException("Invalid character in group name");
		}

		try {
			String searchFilter = searchParameter + "=" + groupName;
			// Requests no attributes; the result is true as soon as any entry matches.
			return this.util.search(
					context, 
					realm.getProperty(LdapAuthorizationProperties.GROUP_BASE_PROPERTY),
					searchFilter, 
					null,
					authorizationProperties.isGroupSearchSubtree())
			.findAny().isPresent();
		} finally {
		    context.close();
		}
	}
}
