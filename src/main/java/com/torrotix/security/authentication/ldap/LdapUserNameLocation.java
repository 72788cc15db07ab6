/*
 * Where a user's login name is found for one LDAP entry, as parsed from the realm's user search
 * or DN pattern: either an attribute of the entry (the search filter named it, e.g. "(uid={0})")
 * or a component of the entry's DN (a DN pattern such as "uid={0},ou=people"). getUserName reads
 * the name from the right place.
 */
package com.torrotix.security.authentication.ldap;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class LdapUserNameLocation {

    private final String userDN;
    private final String nameIdentifier;
    private final boolean attribute;

    /**
     * @param userDN the DN of the user's entry
     * @param nameIdentifier the attribute type that holds the name, such as "uid"
     * @param attribute true to read the name from the entry's attributes, false to take it from
     *        the DN
     */
    public LdapUserNameLocation(String userDN, String nameIdentifier, boolean attribute) {
        this.userDN = userDN;
        this.nameIdentifier = nameIdentifier == null ? null : nameIdentifier.trim();
        this.attribute = attribute;
    }

    public String getUserDN() {
        return userDN;
    }

    public String getNameIdentifier() {
        return nameIdentifier;
    }

    public boolean isAttribute() {
        return attribute;
    }

    /**
     * @param context a context bound to the directory, used only when the name is an attribute
     * @return the user's login name
     * @throws NamingException if the DN cannot be parsed, the entry cannot be read, or the name is
     *         not present
     */
    public String getUserName(InitialDirContext context)
    throws NamingException {
        String result = null;

        if (attribute) {
            Attributes attributes = context.getAttributes(userDN, new String[] {nameIdentifier});
            Attribute attr = attributes.get(nameIdentifier);
            if (attr != null && attr.size() > 0) {
                result = String.valueOf(attr.get());
            }
        }
        else {
            LdapName name = new LdapName(userDN);
            // The leftmost component of that type: LdapName lists components right to left.
            for (int i = name.size() - 1; i >= 0 && result == null; i--) {
                Rdn rdn = name.getRdn(i);
                if (rdn.getType().equalsIgnoreCase(nameIdentifier)) {
                    result = String.valueOf(rdn.getValue());
                }
            }
        }

        if (result == null) {
            throw new NamingException(String.format("User name attribute %s not found for %s",
                    nameIdentifier, userDN));
        }
        return result;
    }
}
