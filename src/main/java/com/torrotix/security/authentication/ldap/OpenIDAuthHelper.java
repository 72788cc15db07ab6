/*
 * Maps an externally verified identity directly to an LDAP entry and reuses that identity as the
 * local username. The DN comes from the realm's DN pattern when one is configured, and from a
 * search otherwise; the search context doubles as the bind context, so no user bind occurs.
 */
package com.torrotix.security.authentication.ldap;

import java.text.MessageFormat;

import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.Rdn;

import org.apache.log4j.Logger;

public class OpenIDAuthHelper extends AuthenticationHelper {
    private static final Logger log = Logger.getLogger(OpenIDAuthHelper.class);

    public OpenIDAuthHelper(InitialDirContext searchCtx, LdapAuthenticationProperties ldap,
                            String uid, LdapUtil util) {
        super(searchCtx, ldap, uid, util);
    }

    @Override
    public String findDN() throws LdapLoginException, NamingException {
        return isPatternType() ? getUserWithDnPattern(uid) : setDnFromLdapSearch(searchCtx, uid);
    }

    @Override
    public InitialDirContext bind(LdapLoginModule.UserDetails userDetails, String userDN) throws LdapLoginException {
        return searchCtx;
    }

    @Override
    public void getAttributes(InitialDirContext bindCtx, LdapLoginModule.UserDetails userDetails, String userDN)
            throws LdapLoginException {

        // The username is the identity as given, not a value read from LDAP.
        userDetails.userName = uid;

        readUserAttributes(bindCtx, userDetails, userDN);
    }

    protected String getUserWithDnPattern(String userId) {
        // Pattern "uid={0},ou=people" with "jdoe" gives "uid=jdoe,ou=people"; the entry is not
        // checked for existence here.
        MessageFormat dnFormat = new MessageFormat(ldap.getUserPattern());
        String userDN = dnFormat.format(new String[]{Rdn.escapeValue(userId)});
        log.debug("User DN: " + userDN);
        return userDN;
    }
}
