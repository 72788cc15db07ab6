/*
 * Plain LDAP login strategy. It finds the user's DN either by filling in the user pattern or by
 * searching, then binds as that DN with the user's password and reads profile attributes through
 * the bound context. Any failure is reported as an LdapLoginException; for search-configured
 * realms, bind failures get a message that includes the base, the DN and the username.
 */
package com.torrotix.security.authentication.ldap;

import java.text.MessageFormat;

import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.Rdn;
import javax.security.auth.login.LoginException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class LDAPAuthHelper extends AuthenticationHelper {
    private static final Logger log = Logger.getLogger(LDAPAuthHelper.class);

    public LDAPAuthHelper(InitialDirContext searchCtx, LdapAuthenticationProperties ldap, String uid, LdapUtil util) {
        super(searchCtx, ldap, uid, util);
    }
    public LDAPAuthHelper(InitialDirContext searchCtx, LdapAuthenticationProperties ldap, String uid) {
        super(searchCtx, ldap, uid);
    }

    @Override
    public String findDN() throws LdapLoginException, NamingException {
        // The pattern is checked before the search, so when both are configured the pattern wins;
        // when neither is configured, the call throws.
        if (isPatternType()) {
            return getUserWithDnPattern(uid);
        }
        else if (isSearchType()) {
            return setDnFromLdapSearch(searchCtx, uid);
        }
        else {
            throw new IllegalStateException("LDAP must be configured to use pattern or search filter");
        }
    }

    @Override
    public InitialDirContext bind(LdapLoginModule.UserDetails userDetails, String userDN)
            throws LdapLoginException {
        try {
            return bindAsUser(userDetails, userDN);
        } catch (LoginException e) {
            String message = e.getMessage();
            if (isSearchType()) {
                message = "Error occurred while attempting to bind to LDAP as the user(s) returned from a search. "
                        + "User Base is: " + ldap.getUserBase() +
                        ", User DN is: " + userDN + ", Username is: "
                        + userDetails.userName + ", Error is: " + e.getMessage();
            }
            throw new LdapLoginException(message, e);
        }
    }

    @Override
    public void getAttributes(InitialDirContext bindCtx, LdapLoginModule.UserDetails userDetails, String userDN) throws LdapLoginException {
        try {
            // readUserAttributes already handles NamingException itself, so this only catches
            // other runtime failures.
            readUserAttributes(bindCtx, userDetails, userDN);
        } catch (Exception e) {
            throw new LdapLoginException("Error occurred while attempting to bind to LDAP as the user "
                + "returned from a search. UserDN is: " + userDN, e);
        }

        return;
    }


    private InitialDirContext bindAsUser(LdapLoginModule.UserDetails userDetails, String userDN) throws LdapLoginException {
        // A null or empty password returns a null context without contacting the server, because
        // LDAP servers can treat a bind with an empty password as an unauthenticated bind that
        // succeeds.
        if (StringUtils.isEmpty(userDetails.password)) {
            return null;
        }

        String authMech = ldap.getConnectionProps().getAuthenticationMechanism();
        String toBind = userDN;
        // For DIGEST-MD5, checked without regard to case, the bind identity is the plain username
        // instead of the DN.
        if (authMech.equalsIgnoreCase("DIGEST-MD5")) {
            toBind = userDetails.userName;
        }
        // The referral setting is not passed in, so the connection uses the builder's default,
        // "follow".
        return util.createContext(new LdapConnection.AuthenticationBuilder()
                .authType(ldap.getConnectionProps().getAuthenticationMechanism())
                .realm(ldap.getConnectionProps().getSaslRealmName())
                .contextFactory(ldap.getContextFactory())
                .url(ldap.getUrl())
                .principal(toBind)
                .password(userDetails.password)
                .create());
    }

    /**
     * Composes a user's DN using 'user-pattern' description.
     *
     * @param userId User name of the user to lookup.
     * @return String Composed user's DN.
     */
    private String getUserWithDnPattern(String userId) {
        // The user id fills {0} escaped as a DN attribute value. For example, "uid={0},ou=people"
        // with "jdoe" gives "uid=jdoe,ou=people".
        MessageFormat dnFormat = new MessageFormat(ldap.getUserPattern());
        String userDN = dnFormat.format(new String[] { Rdn.escapeValue(userId) });

        if(log.isDebugEnabled()) {
            log.debug("User DN: " + userDN);
        }

        return userDN;
    }
}
