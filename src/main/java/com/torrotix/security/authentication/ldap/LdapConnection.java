/*
 * Immutable set of LDAP bind settings, built with AuthenticationBuilder. The builder starts with
 * auth type "simple", referral "follow" and an empty realm, while factory, URL, principal and
 * password start out null. create copies the builder's current values into a new connection, so
 * later builder calls don't change connections already created.
 */
package com.torrotix.security.authentication.ldap;

public class LdapConnection {
    private static final String LDAP_AUTH_TYPE = "simple";
    private static final String LDAP_REFERRAL = "follow";

    private String contextFactory;
    private String url;
    private String principal;
    private String password;
    
    public static class AuthenticationBuilder {
        private String contextFactory;
        private String url;
        private String principal;
        private String password;
        /**
         * These defaults apply unless the caller overrides them; passing null replaces a default
         * with null.
         */
        private String authType = LDAP_AUTH_TYPE;
        private String referral = LDAP_REFERRAL;
        private String realm = "";
        public AuthenticationBuilder contextFactory(String contextFactory) {
            this.contextFactory = contextFactory;
            return this;
        }
        public AuthenticationBuilder url(String url) {
            this.url = url;
            return this;
        }
        public AuthenticationBuilder principal(String principal) {
            this.principal = principal;
            return this;
        }
        public AuthenticationBuilder password(String password) {
            this.password = password;
            return this;
        }
        public AuthenticationBuilder authType(String authType) {
            this.authType = authType;
            return this;
        }
        public AuthenticationBuilder realm(String realm) {
            this.realm = realm;
            return this;
        }
        public AuthenticationBuilder referral(String referral) {
            this.referral = referral;
            return this;
        }
        public LdapConnection create() {
            return new LdapConnection(this);
        }
    }

    /**
     * These initial values are always replaced in the constructor by the builder's values, which
     * start with the same defaults.
     */
    private String authType = LDAP_AUTH_TYPE;
    private String referral =  LDAP_REFERRAL;
    private String realm = "";

    /**
     * The constructor is protected, so instances are made through AuthenticationBuilder.create or
     * by subclasses.
     */
    protected LdapConnection(AuthenticationBuilder authenticationBuilder) {
        this.contextFactory = authenticationBuilder.contextFactory;
        this.url = authenticationBuilder.url;
        this.principal = authenticationBuilder.principal;
        this.password = authenticationBuilder.password;
        this.authType = authenticationBuilder.authType;
        this.referral = authenticationBuilder.referral;
        this.realm = authenticationBuilder.realm;
    }
    
    public String getContextFactory() {
        return contextFactory;
    }

    public String getUrl() {
        return url;
    }

    public String getPrincipal() {
        return principal;
    }

    public String getPassword() {
        return password;
    }

    public String getAuthType() {
        return authType;
    }

    public String getReferral() {
        return referral;
    }

    public String getRealm() {
        return realm;
    }

}
