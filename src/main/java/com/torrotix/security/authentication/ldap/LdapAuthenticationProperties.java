/*
 * Reads an LDAP authentication realm's settings once, when the object is built: the connection
 * settings (LdapConnectionProperties), the attributes that hold a user's display name, email,
 * phone and IM id, whether users must be imported before they may log in, and the optional
 * include/exclude filters (regular expressions) that a login name must pass. Callers that need
 * newer settings build a new instance.
 */
package com.torrotix.security.authentication.ldap;

import com.torrotix.security.AuthenticationRealm;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class LdapAuthenticationProperties {
    private static final Logger log = Logger.getLogger(LdapAuthenticationProperties.class);

    public static final String NAME_ATTRIBUTE_PROPERTY = "name-attribute";
    public static final String EMAIL_ATTRIBUTE_PROPERTY = "email-attribute";
    public static final String PHONE_ATTRIBUTE_PROPERTY = "phone-attribute";
    public static final String IM_ATTRIBUTE_PROPERTY = "im-attribute";
    public static final String MANUAL_USER_IMPORT_PROPERTY = "manual-user-import";
    /** A user name must match this regular expression, when set, to log in. */
    public static final String USER_INCLUDE_FILTER_PROPERTY = "user-include-filter";
    /** A user name that matches this regular expression, when set, may not log in. */
    public static final String USER_EXCLUDE_FILTER_PROPERTY = "user-exclude-filter";

    private final LdapConnectionProperties connectionProps;
    private final String nameAttribute;
    private final String emailAttribute;
    private final String phoneAttribute;
    private final String imAttribute;
    private final boolean manualUserImport;
    private final Pattern includeFilter;
    private final Pattern excludeFilter;

    public LdapAuthenticationProperties(AuthenticationRealm realm) {
        this.connectionProps = new LdapConnectionProperties(realm);
        this.nameAttribute = realm.getProperty(NAME_ATTRIBUTE_PROPERTY);
        this.emailAttribute = realm.getProperty(EMAIL_ATTRIBUTE_PROPERTY);
        this.phoneAttribute = realm.getProperty(PHONE_ATTRIBUTE_PROPERTY);
        this.imAttribute = realm.getProperty(IM_ATTRIBUTE_PROPERTY);
        this.manualUserImport = Boolean.valueOf(realm.getProperty(MANUAL_USER_IMPORT_PROPERTY));
        this.includeFilter = compile(realm, USER_INCLUDE_FILTER_PROPERTY);
        this.excludeFilter = compile(realm, USER_EXCLUDE_FILTER_PROPERTY);
    }

    /**
     * An empty filter is no filter. An invalid expression is logged and matches nothing, so a
     * broken include filter lets no one in and a broken exclude filter keeps no one out.
     */
    private static Pattern compile(AuthenticationRealm realm, String key) {
        Pattern result = null;
        String regex = realm.getProperty(key);
        if (StringUtils.isNotEmpty(regex)) {
            try {
                result = Pattern.compile(regex);
            }
            catch (PatternSyntaxException e) {
                log.error(String.format("Invalid %s on realm %s: %s", key, realm.getName(),
                        e.getMessage()));
                result = Pattern.compile("(?!)");
            }
        }
        return result;
    }

    public LdapConnectionProperties getConnectionProps() {
        return connectionProps;
    }

    public String getContextFactory() {
        return connectionProps.getContextFactory();
    }

    public String getUrl() {
        return connectionProps.getUrl();
    }

    public String getUserPattern() {
        return connectionProps.getUserPattern();
    }

    public String getUserBase() {
        return connectionProps.getUserBase();
    }

    public String getUserSearch() {
        return connectionProps.getUserSearch();
    }

    public boolean isUserSearchSubtree() {
        return connectionProps.isUserSearchSubtree();
    }

    public boolean isUserCaseSensitive() {
        return connectionProps.isUserCaseSensitive();
    }

    public String getNameAttribute() {
        return nameAttribute;
    }

    public String getEmailAttribute() {
        return emailAttribute;
    }

    public String getPhoneAttribute() {
        return phoneAttribute;
    }

    public String getImAttribute() {
        return imAttribute;
    }

    /**
     * @return true when only users already imported into the realm may log in
     */
    public boolean isManualUserImport() {
        return manualUserImport;
    }

    /**
     * @return true when the user name passes the include filter (if any) and not the exclude
     *         filter (if any)
     */
    public boolean isAllowed(String userName) {
        boolean result = userName != null;
        if (result && includeFilter != null) {
            result = includeFilter.matcher(userName).matches();
        }
        if (result && excludeFilter != null) {
            result = !excludeFilter.matcher(userName).matches();
        }
        return result;
    }
}
