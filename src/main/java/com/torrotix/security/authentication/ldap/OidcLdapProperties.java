/*
 * Reads a realm's login-mechanism settings once, at construction, into immutable fields that
 * callers query to choose between plain LDAP and the two OIDC variants. The static isOIDC checks a
 * raw property value without building an instance.
 */
package com.torrotix.security.authentication.ldap;

import com.torrotix.security.AuthenticationRealm;

import org.apache.log4j.Logger;

public class OidcLdapProperties {
    private static final Logger log = Logger.getLogger(OidcLdapProperties.class);

    public static final String LOGIN_MECHANISM = "login-mech";
    public static final String UID_CLAIM = "unique-claim";
    public static final String ALT_CLAIM = "alt-claim";
    public static final String ALT_SEARCH = "alt-search";
    public static final String FORCE_OPENID = "force-openid";

    private final LoginMechanism loginMech;
    private final String uidClaim;
    private final String altClaim;
    private final String altSearch;
    private final boolean forceOpenID;

    /**
     * A null value gives false, and so does a name that is not an exact, case-sensitive
     * LoginMechanism constant, which also logs a warning.
     */
    public static boolean isOIDC(String loginMechProperty) {
        try {
            return loginMechProperty != null && LoginMechanism.valueOf(loginMechProperty).isOIDC();
        }
        catch (IllegalArgumentException e) {
            log.warn(String.format("Unrecognized login mechanism: %s", loginMechProperty));
        }
        return false;
    }

    public static enum LoginMechanism {
        LDAP, OIDC, OIDC_ALT;

        public boolean isOIDC() {
            return this == OIDC || this == OIDC_ALT;
        }
    }

    public OidcLdapProperties(AuthenticationRealm realm) {
        String loginMechanism = realm.getProperty(LOGIN_MECHANISM);
        // An absent property defaults to LDAP, but an unrecognized value makes valueOf throw
        // IllegalArgumentException out of the constructor.
        if (loginMechanism != null) {
            loginMech = LoginMechanism.valueOf(realm.getProperty(LOGIN_MECHANISM));
        }
        else {
            loginMech = LoginMechanism.LDAP;
        }
        uidClaim = realm.getProperty(UID_CLAIM);
        altClaim = realm.getProperty(ALT_CLAIM);
        altSearch = realm.getProperty(ALT_SEARCH);
        // Only "true", ignoring case, enables forcing; an absent value or any other text gives
        // false.
        forceOpenID = Boolean.parseBoolean(realm.getProperty(FORCE_OPENID));
    }

    public LoginMechanism getLoginMechanism() {
        return loginMech;
    }

    public String getUidClaim() {
        return uidClaim;
    }

    public String getAltClaim() {
        return altClaim;
    }

    public String getAltSearch() {
        return altSearch;
    }

    /**
     * loginMech is never null after construction, so this reduces to the enum check.
     */
    public boolean isOIDC() {
        return loginMech != null && loginMech.isOIDC();
    }

    public boolean isForceOpenID() {
        return forceOpenID;
    }

}
