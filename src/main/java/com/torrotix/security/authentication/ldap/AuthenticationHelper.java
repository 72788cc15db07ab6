/*
 * Base for the LDAP login strategies. A subclass is chosen from whether OIDC was used for login
 * and the configured login mechanism. Each strategy finds the user's DN, binds, and reads
 * attributes; bind and getAttributes both take the DN that findDN returns, so findDN has to run
 * first. The shared helpers build an escaped search filter from the user-search pattern, require
 * exactly one search hit, and copy the configured name, email and IM attributes into UserDetails.
 * All state is final and set in the constructor.
 */
package com.torrotix.security.authentication.ldap;

import java.text.MessageFormat;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchResult;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class AuthenticationHelper {
    static final Logger log = Logger.getLogger(AuthenticationHelper.class);

    final LdapAuthenticationProperties ldap;
    final String uid;
    final InitialDirContext searchCtx;
    final LdapUtil util;

    /**
     * OIDC with mechanism OIDC gives OpenIDAuthHelper, OIDC with OIDC_ALT gives
     * OpenIDAltAuthHelper, and no OIDC gives LDAPAuthHelper. OIDC with any other mechanism throws
     * IllegalStateException. oidcProperties is only read when oidcUsedForLogin is true, so it may
     * be null otherwise.
     */
    static AuthenticationHelper getAuthenticationHelper(boolean oidcUsedForLogin,
            OidcLdapProperties oidcProperties, InitialDirContext searchCtx,
            LdapAuthenticationProperties ldap, String uid, LdapUtil util) {
        if (oidcUsedForLogin && oidcProperties.getLoginMechanism() == OidcLdapProperties.LoginMechanism.OIDC) {
            return new OpenIDAuthHelper(searchCtx, ldap, uid, util);
        }
        else if (oidcUsedForLogin && oidcProperties.getLoginMechanism() == OidcLdapProperties.LoginMechanism.OIDC_ALT) {
            return new OpenIDAltAuthHelper(searchCtx, ldap, uid, oidcProperties.getAltSearch(), util);
        }
        else if (!oidcUsedForLogin) {
            return new LDAPAuthHelper(searchCtx, ldap, uid, util);
        }

        throw new IllegalStateException("OpenID Connect can only be used for login on realms configured for OpenID Connect");
    }

    public AuthenticationHelper(InitialDirContext searchCtx, LdapAuthenticationProperties ldap, String uid, LdapUtil util) {
        this.ldap = ldap;
        this.uid = uid;
        this.searchCtx = searchCtx;
        this.util = util;
    }

    /**
     * This constructor uses a new default LdapUtil.
     */
    public AuthenticationHelper(InitialDirContext searchCtx, LdapAuthenticationProperties ldap, String uid) {
        this(searchCtx, ldap, uid, new LdapUtil());
    }

    public abstract String findDN() throws LdapLoginException, NamingException;
    public abstract InitialDirContext bind(LdapLoginModule.UserDetails userDetails, String userDN) throws LdapLoginException;
    public abstract void getAttributes(InitialDirContext bindCtx, LdapLoginModule.UserDetails userDetails, String userDN) throws LdapLoginException;


    String getBase() throws NamingException {
        return ldap.getUserBase();
    }

    String getSearch() {
        return ldap.getUserSearch();
    }

    /**
     * Pattern and search checks are independent, so both can be true; each subclass decides which
     * takes precedence.
     */
    boolean isPatternType() {
        return StringUtils.isNotEmpty(ldap.getUserPattern());
    }

    boolean isSearchType() {
        return StringUtils.isNotEmpty(ldap.getUserSearch());
    }


    /**
     * Looks up user's DN by performing an LDAP search according to 'user-search' description.  Using
     * the DN from 'user-search', and the username entered, compose a user's DN and return it.
     *
     * @param searchCtx InitialDirContext An active and authenticated InitialDirContext.
     * @param userId User name of the user to lookup.
     * @return String Composed user's DN.
     * @throws NamingException
     */
    String setDnFromLdapSearch(InitialDirContext searchCtx, String userId) throws NamingException, LdapLoginException {
        String baseDN = getBase();
        String searchPattern = getSearch();

        // The search pattern is a MessageFormat, so {0} receives the escaped user id and single
        // quotes in the pattern act as MessageFormat quoting. For example, the pattern "(uid={0})"
        // with user id "a*b" gives "(uid=a\2ab)".
        MessageFormat searchFormat = new MessageFormat(searchPattern);
        // The value is escaped so a user id cannot add wildcards or extra filter clauses.
        String search = searchFormat.format(new String[] { escapeFilterValue(userId) });

        boolean searchSubtree = ldap.isUserSearchSubtree();

        return searchForUser(searchCtx, userId, baseDN, search, searchSubtree);
    }

    /**
     * Escapes the characters that have a special meaning in an LDAP search filter (RFC 4515).
     */
    static String escapeFilterValue(String value) {
        if (value == null) {
            // A null id stays null, and MessageFormat then writes the text "null" into the filter.
            return null;
        }
        StringBuilder escaped = new StringBuilder(value.length());
        // Each character is checked on its own, so the backslashes added here are never escaped
        // again; "a(b)" becomes "a\28b\29". All other characters are copied unchanged.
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

    String searchForUser(InitialDirContext searchCtx, String userName, String baseDN,
            String search, boolean searchSubtree) throws LdapLoginException {

        // Reading at most two results is enough to tell none, exactly one, and more than one apart
        // without reading the whole result set.
        List<SearchResult> results;
        try (Stream<SearchResult> found = util.search(searchCtx, baseDN, search, null, searchSubtree)) {
            results = found.limit(2).collect(Collectors.toList());
        }

        if (results.isEmpty()) {
            throw new LdapLoginException("User: " + userName + " not found in the search: "
                + search + " with baseDN: " + baseDN);
        }
        else if (results.size() > 1) {
            throw new LdapLoginException("User: " + userName + " found multiple users in the search: "
                + search + " with baseDN: " + baseDN);
        }

        // The single hit is turned into a full DN by LdapUtil, using the search context and the
        // base DN.
        return util.getUserDNFromSearchResult(searchCtx, results.get(0), baseDN);
    }

    /**
     * Fills name, email and IM id only for attributes whose names are configured, and leaves the
     * other fields as they were. A NamingException is logged as a warning and the login continues,
     * so UserDetails may be partly filled.
     */
    void readUserAttributes(InitialDirContext context, LdapLoginModule.UserDetails userDetails, String userDN) {
        try {
            Attributes attributes = context.getAttributes(userDN);

            if (log.isTraceEnabled()) {
                // The attribute list is read only when trace logging is on, and the enumeration is
                // closed in the finally block even if reading it fails.
                NamingEnumeration<? extends Attribute> attrEnum = attributes.getAll();
                try {
                    while (attrEnum.hasMore()) {
                        log.trace("Read attribute of "+ userDN + ": " + attrEnum.next().toString());
                    }
                } finally {
                    util.closeNamingEnumeration(attrEnum);
                }
            }

            if (StringUtils.isNotEmpty(ldap.getNameAttribute())) {
                userDetails.name = util.getAttribute(attributes, ldap.getNameAttribute());
            }

            if (StringUtils.isNotEmpty(ldap.getEmailAttribute())) {
                userDetails.email = util.getAttribute(attributes, ldap.getEmailAttribute());
            }

            if (StringUtils.isNotEmpty(ldap.getImAttribute())) {
                userDetails.imId = util.getAttribute(attributes, ldap.getImAttribute());
            }
        }
        catch (NamingException e) {
            log.warn("Error reading LDAP attributes of " + userDN + ": " + e.toString());
        }
    }

}
