/*
 * Reads a single sign-on realm's settings once, when the object is built: the request header
 * that carries the authenticated user name (required), optional headers for the user's email and
 * full name, and the URL to send the browser to on logout. The keys are the ones LoginTasks also
 * reads from the realm ("user-header", "logout-url").
 */
package com.torrotix.security.authentication.sso;

import com.torrotix.security.AuthenticationRealm;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SingleSignOnAuthenticationProperties {
    private static final Logger log = Logger.getLogger(SingleSignOnAuthenticationProperties.class);

    public static final String USER_HEADER_PROPERTY = "user-header";
    public static final String EMAIL_HEADER_PROPERTY = "email-header";
    public static final String FULL_NAME_HEADER_PROPERTY = "fullname-header";
    public static final String LOGOUT_URL_PROPERTY = "logout-url";

    private final String userHeaderName;
    private final String emailHeaderName;
    private final String fullNameHeaderName;
    private final String logoutUrl;

    /**
     * A realm without a user header is logged; logins through it then find no user name and fail.
     */
    public SingleSignOnAuthenticationProperties(AuthenticationRealm realm) {
        this.userHeaderName = realm.getProperty(USER_HEADER_PROPERTY);
        if (StringUtils.isBlank(userHeaderName)) {
            log.warn("Single Sign-On realm " + realm.getName() + " has no " + USER_HEADER_PROPERTY
                    + " property");
        }
        this.emailHeaderName = realm.getProperty(EMAIL_HEADER_PROPERTY);
        this.fullNameHeaderName = realm.getProperty(FULL_NAME_HEADER_PROPERTY);
        this.logoutUrl = realm.getProperty(LOGOUT_URL_PROPERTY);
    }

    public String getUserHeaderName() {
        return userHeaderName;
    }

    /**
     * @return the email header name, or null/empty when not configured
     */
    public String getEmailHeaderName() {
        return emailHeaderName;
    }

    /**
     * @return the full name header name, or null/empty when not configured
     */
    public String getFullNameHeaderName() {
        return fullNameHeaderName;
    }

    public String getLogoutUrl() {
        return logoutUrl;
    }
}
