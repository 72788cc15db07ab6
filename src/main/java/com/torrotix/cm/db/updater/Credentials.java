package com.torrotix.cm.db.updater;

import com.torrotix.cm.db.updater.properties.PropertyResolver;

import org.apache.commons.lang.StringUtils;

/**
 * Represents credentials that are defined within a <library> element.
 */
public class Credentials {
    
    private String username, password, url;
    
    /**
     * Constructor.
     * @param username the username expression; may be <code>null</code>.
     * @param password the password expression; may be <code>null</code>.
     * @param url the URL expression; may be <code>null</code>.
     * @param resolver {@link PropertyResolver} instance used to resolve property
     *        names to values.
     */
    public Credentials(String username, String password, String url,
            PropertyResolver resolver) {
        // All three expressions are resolved once, here. The stored values do not change
        // afterwards.
        this.username = resolver.evaluateExpression(username);
        this.password = resolver.evaluateExpression(password);
        this.url = resolver.evaluateExpression(url);
    }
    
    
    /**
     * Obtains the username.
     * @return the username or <code>null</code> if not specified.
     */
    public String getUsername() {
        return username;
    }

    /**
     * @return the password or <code>null</code> if not specified.
     */
    public String getPassword() {
        return password;
    }

    /**
     * @return the URL or <code>null</code> if not specified.
     */
    public String getUrl() {
        return url;
    }
    
    /**
     * Indicates whether user-defined credentials have been specified.
     * @return <code>true</code> if all three values (username, password, and
     *             url) have been provided; <code>false</code> otherwise.
     * @throws IllegalArgumentException if a non-blank value was
     *         provided for one of the credentials but a blank
     *         value was provided for at least one of the remaining required
     *         credentials.
     */
    public boolean hasUserDefinedCredentials() {
        boolean result = false;
        // Validation runs first, so a partial set throws instead of quietly returning false.
        validateCredentials();
        // Null, empty and whitespace-only values all count as blank. Three blank values return
        // false.
        if (StringUtils.isNotBlank(username) &&
                StringUtils.isNotBlank(password) &&
                StringUtils.isNotBlank(url)) {
            result = true;
        }
        return result;
    }
    
    private void validateCredentials()
    throws IllegalArgumentException {
        // The rule is all or nothing. For example, a username and password with a blank URL
        // throws.
        if (StringUtils.isNotBlank(username)) {
            if (StringUtils.isBlank(password) || StringUtils.isBlank(url)) {
                throw new IllegalArgumentException("If a username, password, " +
                        "or URL is supplied, all three attributes must have values.");
            }
        }
        else {
            // With a blank username, any non-blank password or URL is also a partial set and
            // throws.
            if (StringUtils.isNotBlank(password) || StringUtils.isNotBlank(url)) {
                throw new IllegalArgumentException("If a username, password, " +
                        "or URL is supplied, all three attributes must have values.");
            }
        }
    }
}
