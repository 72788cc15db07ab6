/*
 * Builds JNDI directory contexts for LDAP and uses them to find, read and synchronize users.
 * createContext turns connection settings and JVM system properties into an environment and opens
 * a context through InitialDirFactory. findUserDN then resolves a login name to a DN, either by
 * formatting a DN pattern or by running an escaped filter search. readUserAttributes and
 * createUserAsNeeded copy directory data onto a SecurityUser, and createUserAsNeeded also
 * reconciles persisted group memberships through the transaction manager's session. Each instance
 * keeps one environment table that every createContext call writes into.
 */
package com.torrotix.security.authentication.ldap;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.persistence.hibernate.TxManagerReference;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authorization.AuthorizationModule;
import com.torrotix.security.persistence.UserFactory;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.callback.Callback;
import javax.security.auth.login.LoginException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class LdapUtil {

    private static final Logger log = Logger.getLogger(LdapUtil.class);

    /**
     * The read and connect timeout keys are JNDI LDAP provider environment properties, and their
     * values are strings of milliseconds.
     */
    private static final String LDAP_TIMEOUT_PROPERTY = "com.sun.jndi.ldap.read.timeout";
    private static final String LDAP_CONNECTION_TIMEOUT_PROPERTY = "com.sun.jndi.ldap.connect.timeout";
    private static final String LDAP_DEREF_ALIASES = "java.naming.ldap.derefAliases";
    private static final String SASL_REALM_PROPERTY = "java.naming.security.sasl.realm";
    /**
     * System property that chooses the protocol version; it is read once by the public
     * constructor, where only the value "2" selects version 2.
     */
    public static final String LDAP_VERSION_PROPERTY = "com.torrotix.ldap.version";
    // 30 seconds in milliseconds
    private static final String DEFAULT_LDAP_TIMEOUT = "30000";
    // 15 seconds in milliseconds
    private static final String DEFAULT_LDAP_CONNECTION_TIMEOUT = "15000";


    /**
     * Version 3 yields an InitialLdapContext with no request controls, and version 2 a plain
     * InitialDirContext; the protected constructor accepts any instance, so subclasses can replace
     * how contexts are opened.
     */
    static class InitialDirFactory {
        InitialDirContext create(Hashtable<String, String> env, boolean useLdapV3) throws NamingException {
            if (useLdapV3) {
                return new InitialLdapContext(env, null);
            }
            else {
                return new InitialDirContext(env);
            }
        }
    }

    /**
     * Environment shared by every createContext call on this instance; keys are put or overwritten,
     * and only the principal and credentials are removed, for an anonymous bind.
     */
    private Hashtable<String, String> env = new Hashtable<>();
    /**
     * True unless the version string was "2"; it chooses the context class and is also passed to
     * SearchSpliterator.
     */
    private boolean useLdapV3;
    private final InitialDirFactory dirFactory;
    /**
     * Supplies the persistence session used to save new users and update changed groups.
     */
    private final TxManagerReference txman;

    /**
     * Uses the LDAP_VERSION_PROPERTY system property, defaulting to "3".
     */
    public LdapUtil() {
        this(new InitialDirFactory(),
             UDTxManagerReference.INSTANCE,
             System.getProperty(LDAP_VERSION_PROPERTY, "3"));
    }

    /**
     * ldapVersion must be non-null; it is trimmed and only "2" selects version 2, so " 2 " gives
     * version 2 while "3", "" or any other text gives version 3.
     */
    protected LdapUtil(InitialDirFactory dirFactory, TxManagerReference txman, String ldapVersion) {
        this.dirFactory = Objects.requireNonNull(dirFactory);
        this.txman = Objects.requireNonNull(txman);
        this.useLdapV3 = !ldapVersion.trim().equals("2");
    }

    /**
     * Copies the properties into an LdapConnection through its builder and delegates to the
     * overload below; the connection name and password become the bind principal and credentials.
     */
    public InitialDirContext createContext(LdapConnectionProperties ldap) throws LdapLoginException {
        LdapConnection.AuthenticationBuilder builder = new LdapConnection.AuthenticationBuilder();
        return createContext(builder
                    .authType(ldap.getAuthenticationMechanism())
                    .realm(ldap.getSaslRealmName())
                    .contextFactory(ldap.getContextFactory())
                    .url(ldap.getUrl())
                    .principal(ldap.getConnectionName())
                    .password(ldap.getConnectionPwd())
                    .create()
                );
    }

    public InitialDirContext createContext(LdapConnection connection) throws LdapLoginException {
        // A null or empty principal means an anonymous bind: no credentials go into the
        // environment, and a failure is reported as anonymous.
        boolean bindWithUser = connection.getPrincipal() != null && connection.getPrincipal().length() > 0;
        try {
            // The environment must be filled before create, because the factory reads it to open
            // the connection and perform the bind.
            addEnvPropertiesForConnection(connection, bindWithUser);
            return dirFactory.create(env, useLdapV3);
        }
        catch (Exception e) {
            if (bindWithUser) {
                throw new LdapLoginException("Error occurred while attempting to bind to LDAP as a user. "
                        + "LDAP URL is: " + connection.getUrl() + ", "
                        + "User principal is: " + connection.getPrincipal() + ", "
                        + "Error is: " + e.getMessage(), e);
            }
            else {
                throw new LdapLoginException("Error occurred while attempting to bind to LDAP as a anonymous user. "
                        + "LDAP URL is: " + connection.getUrl() + ", "
                        + "Error is: " + e.getMessage(), e);
            }
        }
    }

    private void addEnvPropertiesForConnection(LdapConnection connection, boolean bindWithUser) {
        // The timeouts and alias dereferencing come from trimmed JVM system properties; a timeout
        // that does not parse as an int, such as "30s", falls back to its default, e.g. 30000 ms
        // for reads.
        String timeout = System.getProperty(LDAP_TIMEOUT_PROPERTY, DEFAULT_LDAP_TIMEOUT).trim();
        String connectionTimeout = System.getProperty(LDAP_CONNECTION_TIMEOUT_PROPERTY, DEFAULT_LDAP_CONNECTION_TIMEOUT).trim();
        // derefAliases is passed on without validation and defaults to "always".
        String derefAliases = System.getProperty(LDAP_DEREF_ALIASES, "always").trim();
        if (!validateIntegerPropertyInput(timeout)) {
            timeout = DEFAULT_LDAP_TIMEOUT;
        }
        if (!validateIntegerPropertyInput(connectionTimeout)) {
            connectionTimeout = DEFAULT_LDAP_CONNECTION_TIMEOUT;
        }

        env.put("com.sun.jndi.ldap.connect.pool", "true");
        env.put(Context.INITIAL_CONTEXT_FACTORY, connection.getContextFactory());
        env.put(Context.PROVIDER_URL, connection.getUrl());

        env.put(LDAP_TIMEOUT_PROPERTY, timeout);
        env.put(LDAP_CONNECTION_TIMEOUT_PROPERTY, connectionTimeout);
        env.put(LDAP_DEREF_ALIASES, derefAliases);

        // Principal and credentials are set only for a user bind and cleared otherwise; the
        // authentication type below is set for both kinds.
        if (bindWithUser) {
            env.put(Context.SECURITY_PRINCIPAL, connection.getPrincipal());
            env.put(Context.SECURITY_CREDENTIALS, connection.getPassword());
        }
        else {
            env.remove(Context.SECURITY_PRINCIPAL);
            env.remove(Context.SECURITY_CREDENTIALS);
        }
        env.put(Context.SECURITY_AUTHENTICATION, connection.getAuthType());

        // The SASL realm is set only when non-empty.
        if (StringUtils.isNotEmpty(connection.getRealm())) {
            env.put(SASL_REALM_PROPERTY, connection.getRealm());
        }
        env.put(Context.REFERRAL, connection.getReferral());
    }

    /**
     * Subtree scope searches everything under baseDN, while the other scope searches only its
     * direct children, and a null attribute array keeps the default of returning all attributes.
     * Results come lazily from SearchSpliterator, and closing the stream closes the spliterator,
     * so callers should close the stream to release it.
     */
    public Stream<SearchResult> search(InitialDirContext context, String baseDN, String search, String[] returnedAttribs, boolean searchSubtree) {
        SearchControls controls = new SearchControls();

        if (searchSubtree) {
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        }
        else {
            controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
        }

        if (returnedAttribs != null) {
            controls.setReturningAttributes(returnedAttribs);
        }
        SearchSpliterator sp = new SearchSpliterator(context, useLdapV3, baseDN, search, controls);
        return StreamSupport.stream(sp, false).onClose(sp::close);
    }

    /**
     * LdapName indexes RDNs from the right, so getPrefix(size-1) drops the leftmost RDN:
     * "uid={0},ou=people,dc=example,dc=com" gives "ou=people,dc=example,dc=com". A pattern that is
     * not a valid DN throws NamingException.
     */
    public String getSearchBaseFromDnPattern(String dnPattern) throws NamingException {
        LdapName dn = new LdapName(dnPattern);
        return dn.getPrefix(dn.size()-1).toString();
    }

    public String getUsernameFromPatternAndDn(String ldapPattern, String userDn) {
        // The pattern is split around the literal {0}, and any result other than exactly two
        // pieces is rejected. The pieces are quoted and joined by a greedy capture, so pattern
        // "uid={0},ou=people" and DN "uid=jdoe,ou=people,dc=example" give the regex
        // \Quid=\E(.*)\Q,ou=people\E and username "jdoe". find lets the match sit anywhere in the
        // DN instead of spanning it.
        String[] parts = ldapPattern.split("\\{0\\}");
        if (parts.length != 2) {
            throw new RuntimeException(String.format("no {0} in LDAP DN pattern: %s", ldapPattern));
        }
        Pattern pattern = Pattern.compile(String.format("%s(.*)%s", Pattern.quote(parts[0]), Pattern.quote(parts[1])));
        Matcher m = pattern.matcher(userDn);

        if (m.find()) {
            return m.group(1);
        }
        else {
            throw new RuntimeException(String.format("Could not find %s in %s", pattern, userDn));
        }
    }

    public Matcher matcherForSearchFilter(String searchFilter) {
        // Captures the attribute name before "={0}" without a leading parenthesis; because the
        // class excludes '(', the filter "(&(objectClass=person)(uid={0}))" yields "uid".
        Pattern pattern = Pattern.compile("\\(?([^(]*)=\\{0\\}");
        return pattern.matcher(searchFilter);
    }

    /**
     * Finds which attribute the filter compares with the placeholder and returns that attribute's
     * first value from the user's entry, giving the login name as stored in LDAP.
     */
    public String getUsernameFromSearchAndAttributes(String searchFilter, Attributes userAttributes) throws NamingException, LdapLoginException {
        if (!searchFilter.contains("={0}")) {
            throw new RuntimeException("Could not find match in search filter");
        }
        // Extensible matches such as "(cn:dn:={0})" are rejected, because the captured name would
        // contain the matching rule.
        if (searchFilter.contains(":={0}")) {
            throw new RuntimeException("The placeholder {0} cannot be used in an extensible match expression");
        }
        Matcher m = matcherForSearchFilter(searchFilter);

        if (!m.find()) {
            throw new RuntimeException("Could not find match in search filter");
        }
        else {
            String attribute = m.group(1);
            Attribute attrVal = userAttributes.get(attribute);
            // A missing attribute, or one without a value, is reported as a login failure rather
            // than a runtime error.
            if (null != attrVal && null != attrVal.get()) {
                return attrVal.get().toString();
            }
            else {
                throw new LdapLoginException(String.format("Attribute derived from search filter not found in ldap result: attribute={%s},searchFilter={%s}", attribute, searchFilter));
            }
        }
    }

    /**
     * Delegates with case-sensitive user lookup.
     */
    protected SecurityUser createUserAsNeeded(AuthenticationRealm realm, InitialDirContext ctx, String username, String userDN, String name, String email, String imId, Callback[] authorizationCallbacks)
    throws LoginException {
        return createUserAsNeeded(realm, ctx, username, userDN, name, email, imId, authorizationCallbacks, true);
    }

    /**
     * Finds or creates the persisted user, refreshes its profile fields, then synchronizes
     * membership with the groups of the authorization realms linked to realm. Groups are only
     * joined or left here, never created.
     */
    protected SecurityUser createUserAsNeeded(AuthenticationRealm realm, InitialDirContext ctx, String userName, String userDN, String name, String email, String imId, Callback[] authorizationCallbacks, boolean caseSensitive)
    throws LoginException {
        SecurityUser user = null;

        UserFactory manager = FactoryLookup.getUserFactory();
        if (!manager.userExists(realm, userName, caseSensitive)) {
            try {
                if (log.isDebugEnabled()) {
                    log.debug("Creating LDAP user '" + userName + "'.");
                }
                // The new user is saved at once in the current session; an AirSecurityException
                // becomes a LoginException that carries only its message.
                user = manager.createUser(realm, userName, null);
                txman.getSession().save(user);
            }
            catch (AirSecurityException e) {
                throw new LoginException(e.getMessage());
            }
        }
        else {
            user = manager.getUserByName(realm, userName);
            // A user reported as existing but not returned aborts the login with LoginException
            // instead of creating another record.
            if (user == null) {
                throw new LoginException(
                        "Inconsistent persistence of user '" + userName
                                + "'. User was found but user object could not be retrieved."
                                + " Please try authentication again.");
            }
            if (log.isDebugEnabled()) {
                log.debug("LDAP user '" + user.getName() + "' already exists as GUID '"
                          + user.getId() + "'.");
            }
        }

        // A non-null value always replaces the stored one, and a null value writes only when the
        // stored one is already null, so missing LDAP data never erases an existing field.
        if (name != null || user.getActualName() == null) {
            user.setActualName(name);
        }

        if (email != null || user.getEmail() == null) {
            user.setEmail(email);
        }

        if (imId != null || user.getImId() == null) {
            user.setImId(imId);
        }

        // the user's current set of groups for authorized realms
        List<Group> extraGroups = FactoryLookup.getGroupFactory().getGroupsForUser(user);

        // Each group a realm returns is struck from extraGroups, so after the loop it holds only
        // current memberships that no realm reported. For example, with current groups {A, B} and
        // a module returning {B, C}, the user is added to C and A remains extra.
        Set<AuthorizationRealm> authorizationRealms = realm.getAuthorizationRealms();
        for (AuthorizationRealm authorizationRealm : authorizationRealms) {
            // find the user's current groups according to this authorization
            Group[] groups = getUserGroups(authorizationRealm, ctx, user, userDN, userName, authorizationCallbacks);
            //  then add the user to them as necessary
            if (groups != null) {
                for (Group group : groups) {
                    if (log.isDebugEnabled()) {
                        log.debug("User " + user.getName() +
                                " should be in group " + group.getName());
                    }

                    // if true, then the user was in this group and it should not be removed.
                    if (extraGroups != null) {
                        // Removal relies on Group equality; a returned group the user was not
                        // already in leaves the list unchanged.
                        extraGroups.remove(group);
                    }

                    // addUser reports whether membership changed, so the group is updated in the
                    // session only when it actually gained the user.
                    if (group.addUser(user)) {
                        if (log.isDebugEnabled()) {
                            log.debug("Added LDAP user '" + user.getName() +
                                    "' to group '" + group.getName() + "'.");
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

        // Leftover groups are left only when their authorization realm belongs to this
        // authentication realm, so groups governed by other realms keep the user; in the example,
        // A is dropped only if its realm is in authorizationRealms.
        if (extraGroups != null) {
            // remove from any extra groups that the user should not be in.
            for (Group group : extraGroups) {
                // remove if groupAuthz is controlled by AuthRealm (LDAP)
                if (authorizationRealms.contains(group.getAuthorizationRealm())) {
                    if (log.isDebugEnabled()) {
                        log.debug("User " + user.getName() +
                                " is being removed from group " + group.getName());
                    }

                    group.removeUser(user);
                    txman.getSession().update(group);
                }
            }
        }

        return user;
    }

    /**
     * Puts the directory context, user DN and user name under fixed keys in a map for a fresh
     * authorization module, which returns the groups; null when the lookup fails.
     */
    protected Group[] getUserGroups(AuthorizationRealm authorizationRealm, InitialDirContext ctx,
            SecurityUser user, String userDN, String userName, Callback[] callbacks)
    throws LoginException {
        Group[] groups = null;
        try {
            Map<String, Object> context = new HashMap<String, Object>();
            context.put("LDAPInitialDirectoryContext", ctx);
            context.put("UserDN", userDN);
            context.put("UserName", userName);

            AuthorizationModule authorizationModule = authorizationRealm.newAuthorizationModule();
            groups = authorizationModule.getUserGroups(user, authorizationRealm,
                    context, callbacks);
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
            // Any Throwable is logged only at debug and becomes null, so the caller leaves the
            // user's memberships in that realm as they are rather than acting on an incomplete
            // group lookup.
            groups = null;
        }

        return groups;
    }

    /**
     * Returns only the first value, cast to String, or null when the attribute is absent; a
     * non-string value fails the cast.
     */
    public String getAttribute(Attributes attrs, String attrName)
    throws NamingException {
        String value = null;
        Attribute atr = attrs.get(attrName);
        if (atr != null) {
            value = (String) atr.get();
        }
        return value;
    }

    public LdapUserAttribs readUserAttributes(InitialDirContext context,
                                              SecurityUser user,
                                              String userDN,
                                              LdapUserAttribKeys keys)
                throws NamingException {
        // Reads every attribute of the entry by DN; the trace loop below only logs them.
        Attributes attributes = context.getAttributes(userDN);

        if (log.isTraceEnabled()) {
            @SuppressWarnings("unchecked")
            NamingEnumeration<Attribute> attrEnum = (NamingEnumeration<Attribute>)
                        attributes.getAll();

            while (attrEnum.hasMore()) {
                log.trace("Read attribute of " + userDN + ": "
                            + attrEnum.next().toString());
            }
        }

        // Each field is read only when its key is configured, so an empty key or a missing
        // attribute leaves it null.
        String name = null;
        if (StringUtils.isNotEmpty(keys.getNameKey())) {
            name = getAttribute(attributes, keys.getNameKey());
        }

        String email = null;
        if (StringUtils.isNotEmpty(keys.getEmailKey())) {
            email = getAttribute(attributes, keys.getEmailKey());
        }

        String phone = null;
        if (StringUtils.isNotEmpty(keys.getPhoneKey())) {
            phone = getAttribute(attributes, keys.getPhoneKey());
        }

        String imId = null;
        if (StringUtils.isNotEmpty(keys.getImKey())) {
            imId = getAttribute(attributes, keys.getImKey());
        }

        // make sure we set the values on the user that were read from LDAP
        user.setEmail(email);
        // Unlike createUserAsNeeded, these setters and setEmail above run unconditionally, so a
        // null here clears the user's stored value.
        user.setPhone(phone);
        user.setActualName(name);
        user.setImId(imId);

        // Returns the same four values so callers have them without reading the user again.
        LdapUserAttribs attribs = new LdapUserAttribs();
        attribs.setName(name);
        attribs.setEmail(email);
        attribs.setImId(imId);
        attribs.setPhone(phone);
        return attribs;
    }

    /**
     * Builds a full DN by joining the context's name in namespace, the search base DN
     * and the name of the search result.
     *
     * Example: (dc=example,dc=com) (ou=people) (cn=apache,ou=apache)
     *
     * @return a full User DN or null if it could not be parsed
     */
    public String getUserDNFromSearchResult(InitialDirContext context, SearchResult result, String baseDN) {
        // All three parts are parsed with the context's own parser so they share one name syntax,
        // and the result includes the part of the name fixed by the context.
        try {
            NameParser parser = context.getNameParser("");
            Name contextName = parser.parse(context.getNameInNamespace());
            Name baseName = parser.parse(baseDN);
            // The result name is a composite name relative to baseDN; get(0) takes its first
            // component, removing composite-name escaping before the LDAP parser sees it.
            Name entryName = parser.parse(new CompositeName(result.getName()).get(0));
            // addAll appends to the end of the name, which in LDAP syntax is the leftmost side,
            // and it changes contextName in place; adding context, then base, then entry gives
            // entry,base,context as in the example above.
            Name name = contextName.addAll(baseName);
            name = name.addAll(entryName);

            if (log.isDebugEnabled()) {
                log.debug("Search found User DN: " + name.toString());
            }

            return name.toString();
        }
        catch (NamingException ex) {
            // log the error but do not throw it
            log.debug("Error parsing UserDN from search result", ex);
            // null marks an unparsable result; findUserDN filters these out and moves on to the
            // next result.
            return null;
        }
    }

    /**
     * Close a JNDI context without throwing an exception.
     *
     * @param context the context to close
     */
    public void closeContext(InitialDirContext context) {
        // Null is accepted so callers can close in a finally block even when creation failed.
        if (context != null) {
            try {
                context.close();
            }
            catch (NamingException ex) {
                // log the error but do not throw it so the execution flow
                // can proceed
                log.error("Error closing JNDI initial directory context", ex);
            }
        }
    }

    /**
     * Close a JNDI naming enumeration without throwing an exception.
     *
     * @param enumeration the enumeration to close
     */
    public void closeNamingEnumeration(NamingEnumeration<?> enumeration) {
        // Null is accepted for the same reason as in closeContext.
        if (enumeration != null) {
            try {
                enumeration.close();
            }
            catch (NamingException ex) {
                // log the error but do not throw it so the execution flow
                // can proceed
                log.error("Error closing JNDI naming enumeration", ex);
            }
        }
    }


    /**
     * Pattern mode formats the DN directly and does not check that the entry exists; search mode
     * runs the filter under the user base and takes the DN of the first result that parses.
     */
    public String findUserDN(InitialDirContext searchCtx, LdapConnectionProperties ldap, String userName) throws LdapLoginException {
        String userDN = "";
        // use the ldap pattern if specified, otherwise search for the user.
        if (!StringUtils.isEmpty(ldap.getUserPattern())) {
            // Construct the user's full DN using the pattern and substituting the
            // login as the replacable parameter.
            MessageFormat dnFormat = new MessageFormat(ldap.getUserPattern());
            // MessageFormat replaces {0}, so pattern "uid={0},ou=people" with "jdoe" gives
            // "uid=jdoe,ou=people".
            userDN = dnFormat.format(new String[]{Rdn.escapeValue(userName)});
            if (log.isDebugEnabled()) {
                log.debug("User DN: " + userDN);
            }
        }
        else {
            // base DN is the root/starting point for the search to proceed from.
            String baseDN = ldap.getUserBase();

            // The 'search string' that will be substituted with the replacable
            // parameter.
            String searchPattern = ldap.getUserSearch();
            MessageFormat searchFormat = new MessageFormat(searchPattern);
            // The login name is escaped before substitution so that filter metacharacters in it
            // match literally; "a*b" in "(uid={0})" gives "(uid=a\2ab)".
            String search = searchFormat.format(new String[]{escapeFilterValue(userName)});
            boolean searchSubtree = ldap.isUserSearchSubtree();

            // findFirst stops at the first usable result, so later results are not fetched.
            Optional<String> userDNOptional;
            try (Stream<SearchResult> results = search(searchCtx, baseDN, search, null, searchSubtree)) {
                userDNOptional = results
                        .map(sr -> getUserDNFromSearchResult(searchCtx, sr, baseDN))
                        .filter(Objects::nonNull)
                        .findFirst();
            }

            if (!userDNOptional.isPresent()) {
                // A search with no results, or whose results all fail to parse, becomes a login
                // failure naming the base DN.
                throw new LdapLoginException("User: " + userName + " not found in the search: " + baseDN);
            }
            userDN = userDNOptional.get();
        }

        return userDN;
    }

    // escapes the characters that have a special meaning in an LDAP search filter value
    private static String escapeFilterValue(String value) {
        // null is returned unchanged, and MessageFormat then renders it as "null".
        if (value == null) {
            return null;
        }
        // Each special character becomes a backslash and its two-digit hex code, e.g. '(' becomes
        // \28; all other characters, non-ASCII included, are copied as they are.
        StringBuilder escaped = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * True when the value parses as a base-10 int, zero and negatives included; a failure is
     * logged at debug and returns false so the caller uses the default.
     */
    private boolean validateIntegerPropertyInput(String property) {
        try {
            Integer.parseInt(property);
            return true;
        }
        catch(NumberFormatException e) {
            Logger.getLogger(LdapUtil.class).debug("Could not parse integer from property value " + property, e);
            return false;
        }
    }
}
