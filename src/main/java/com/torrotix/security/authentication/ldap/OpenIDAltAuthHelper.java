/*
 * Finds an externally authenticated identity in LDAP through an alternate search filter, then
 * takes the local username from the entry found instead of from the identity. All directory work
 * reuses the search context, and no user bind takes place.
 */
package com.torrotix.security.authentication.ldap;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

public class OpenIDAltAuthHelper extends AuthenticationHelper {

    private final String altSearch;

    public OpenIDAltAuthHelper(InitialDirContext searchCtx, LdapAuthenticationProperties ldap,
                               String uid, String altSearch, LdapUtil util) {
        super(searchCtx, ldap, uid, util);
        this.altSearch = altSearch;
    }

    @Override
    public String findDN() throws LdapLoginException, NamingException {
        // The DN is always found by search, even for a DN-pattern realm, whose pattern then only
        // supplies the search base through getBase.
        return setDnFromLdapSearch(searchCtx, uid);
    }

    @Override
    public InitialDirContext bind(LdapLoginModule.UserDetails userDetails, String userDN) throws LdapLoginException {
        return searchCtx;
    }

    @Override
    public void getAttributes(InitialDirContext bindCtx, LdapLoginModule.UserDetails userDetails, String userDN)
            throws LdapLoginException {

        try {
            // In pattern mode the username is cut out of the DN; in search mode it is the value of
            // the attribute that the user filter compares with {0}.
            if (isPatternType()) {
                userDetails.userName = util.getUsernameFromPatternAndDn(ldap.getUserPattern(), userDN);
            }
            else if (isSearchType()) {
                Attributes attributes = searchCtx.getAttributes(userDN);
                userDetails.userName = util.getUsernameFromSearchAndAttributes(ldap.getUserSearch(), attributes);
            }
            else {
                throw new IllegalStateException();
            }
        } catch (NamingException e) {
            // Directory errors are wrapped so that callers see only LdapLoginException.
            throw new LdapLoginException(e);
        }

        readUserAttributes(searchCtx, userDetails, userDN);
    }

    @Override
    String getBase() throws NamingException {
        // Pattern mode searches under the parent of the pattern DN, e.g. "ou=people,dc=example"
        // for "uid={0},ou=people,dc=example".
        if (isPatternType()) {
            return util.getSearchBaseFromDnPattern(ldap.getUserPattern());
        }
        else {
            return ldap.getUserBase();
        }
    }

    @Override
    String getSearch() {
        return altSearch;
    }
}
