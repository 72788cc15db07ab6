/*
 * Reads a realm's LDAP connection settings into immutable fields once, when the object is built,
 * and checks the user DN pattern and user search filter. Both constructors read the same keys, one
 * from each realm type, so every value is fixed for the life of the object; callers that need
 * newer settings must build a new instance. validate() checks the pattern and the filter before
 * they are used. An empty pattern or filter passes; any other value must hold the {0} placeholder
 * and must either parse as a DN or match the filter syntax.
 */
package com.torrotix.security.authentication.ldap;

import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.AuthorizationRealm;

import java.util.regex.Matcher;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

import org.apache.commons.lang.StringUtils;

/**
 * Property container for basic LDAP connection realm properties
 */
public class LdapConnectionProperties {

    /**
     * Used whenever the realm has no context-factory property; it names the JNDI LDAP provider
     * that ships with the JDK.
     */
    public static final String DEFAULT_CONTEXT_FACTORY =
            "com.sun.jndi.ldap.LdapCtxFactory";

    /**
     * Keys looked up in the realm's property map; renaming one changes which stored setting is
     * read.
     */
    public static final String CONTEXT_FACTORY_PROPERTY = "context-factory";
    public static final String URL_PROPERTY = "url";
    public static final String CONNECTION_NAME_PROPERTY = "connection-name";
    public static final String CONNECTION_PASSWORD_PROPERTY =
            "connection-password";
    public static final String USER_PATTERN_PROPERTY = "user-pattern";
    public static final String USER_BASE_PROPERTY = "user-base";
    public static final String USER_SEARCH_PROPERTY = "user-search";
    public static final String USER_SEARCH_SUBTREE_PROPERTY = 
            "user-search-subtree";
    public static final String USER_SEARCH_CASE_SENSITIVE_PROPERTY = 
            "user-search-case-sensitive";

    // Mechanism specific properties
    public static final String SASL_REALM = "sasl-realm";
    /**
     * Read with "simple" passed as the fallback; neither this value nor the SASL realm is checked
     * by validate().
     */
    public static final String AUTHENTICATION_MECHANISM = 
            "authentication-mech";

    private final String contextFactory;
    private final String url;
    private final String connectionName;
    private final String connectionPassword;
    private final String userPattern;
    private final String userBase;
    private final String userSearch;
    private final boolean userSearchSubtree;
    private final boolean userCaseSensitive;
    private final String saslRealm;
    private final String authMech;

    /**
     * Create a LDAP connection properties set.
     * 
     * @param realm  Container of configuration parameters
     */
    public LdapConnectionProperties(AuthorizationRealm realm) {
        // Looks up the same key twice: a missing (null) value falls back to the default factory,
        // but an empty string is kept as it is.
        this.contextFactory =
                realm.getProperty(CONTEXT_FACTORY_PROPERTY) != null ? realm
                        .getProperty(CONTEXT_FACTORY_PROPERTY)
                        : DEFAULT_CONTEXT_FACTORY;
        this.url = realm.getProperty(URL_PROPERTY);
        this.connectionName = realm.getProperty(CONNECTION_NAME_PROPERTY);
        this.connectionPassword =
                realm.getProperty(CONNECTION_PASSWORD_PROPERTY);
        this.userPattern = realm.getProperty(USER_PATTERN_PROPERTY);
        this.userBase = realm.getProperty(USER_BASE_PROPERTY);
        this.userSearch = realm.getProperty(USER_SEARCH_PROPERTY);
        // Boolean.valueOf gives true only for "true", ignoring case; a missing value or any other
        // text, such as "yes", gives false.
        this.userSearchSubtree =
                Boolean.valueOf(realm.getProperty(USER_SEARCH_SUBTREE_PROPERTY));
        this.userCaseSensitive = 
                Boolean.valueOf(realm.getProperty(USER_SEARCH_CASE_SENSITIVE_PROPERTY));
        this.saslRealm = realm.getProperty(SASL_REALM);
        this.authMech =
                realm.getProperty(AUTHENTICATION_MECHANISM, "simple");
    }
    
    /**
     * Create a LDAP connection properties set.
     * 
     * @param realm  Container of configuration parameters
     */
    public LdapConnectionProperties(AuthenticationRealm realm) {
        // Same keys and fallbacks as the AuthorizationRealm constructor, so both realm types
        // produce identical settings from identical property maps.
        this.contextFactory =
                realm.getProperty(CONTEXT_FACTORY_PROPERTY) != null ? realm
                        .getProperty(CONTEXT_FACTORY_PROPERTY)
                        : DEFAULT_CONTEXT_FACTORY;
        this.url = realm.getProperty(URL_PROPERTY);
        this.connectionName = realm.getProperty(CONNECTION_NAME_PROPERTY);
        this.connectionPassword =
                realm.getProperty(CONNECTION_PASSWORD_PROPERTY);
        this.userPattern = realm.getProperty(USER_PATTERN_PROPERTY);
        this.userBase = realm.getProperty(USER_BASE_PROPERTY);
        this.userSearch = realm.getProperty(USER_SEARCH_PROPERTY);
        this.userSearchSubtree =
                Boolean.valueOf(realm.getProperty(USER_SEARCH_SUBTREE_PROPERTY));
        this.userCaseSensitive = 
                Boolean.valueOf(realm.getProperty(USER_SEARCH_CASE_SENSITIVE_PROPERTY));
        this.saslRealm = realm.getProperty(SASL_REALM);
        this.authMech =
                realm.getProperty(AUTHENTICATION_MECHANISM, "simple");
    }

    public String getAuthenticationMechanism() {
        return this.authMech;
    }

    public String getSaslRealmName() {
        return this.saslRealm;
    }

    public String getUrl() {
        return this.url;
    }

    public String getUserPattern() {
        return this.userPattern;
    }

    public String getUserBase() {
        return this.userBase;
    }

    public boolean isUserCaseSensitive() {
       return this.userCaseSensitive;
    }

    public boolean isUserSearchSubtree() {
        return this.userSearchSubtree;
    }

    public String getUserSearch() {
        return this.userSearch;
    }

    public String getConnectionName() {
        return this.connectionName;
    }

    public String getConnectionPwd() {
        return this.connectionPassword;
    }

    public String getContextFactory() {
        return this.contextFactory;
    }

    /**
     * Checks the pattern first, so a bad pattern throws before the search filter is examined; both
     * checks accept null or empty values.
     */
    public void validate() throws InvalidNameException {
        validatePattern(userPattern);
        validateSearch(userSearch);
    }

    protected void validatePattern(String s) throws InvalidNameException {
        if (StringUtils.isEmpty(s)) {
            return;
        }

        // For example "uid={0},ou=people" passes this test, while "uid=user,ou=people" throws
        // IllegalArgumentException rather than InvalidNameException.
        if (!s.contains("{0}")) {
            throw new IllegalArgumentException("DN Pattern must contain '{0}'.");
        }

        // split the pattern based on DN components
        new LdapName(s);
    }

    protected void validateSearch(String s) {
        if (StringUtils.isEmpty(s)) {
            return;
        }

        // "uid={0}" and "(mail={0})" pass, but "uid= {0}" fails because the equals sign must sit
        // directly before the placeholder.
        if (!s.contains("={0}")) {
            throw new IllegalArgumentException("LDAP Search must contain '={0}'.");
        }

        // Rejects forms such as "(cn:dn:={0})". These contain "={0}", so the previous check would
        // otherwise let them through.
        if (s.contains(":={0}")) {
            throw new IllegalArgumentException("The placeholder {0} in an LDAP Search cannot be used in an extensible match expression.");
        }

        // The syntax is judged by LdapUtil's regular expression; find() needs only one match
        // somewhere in the string, not a match of the whole filter.
        Matcher m =
                new LdapUtil().matcherForSearchFilter(s);
        if (!m.find()) {
            throw new IllegalArgumentException("LDAP Search filter syntax invalid");
        }
    }
}
