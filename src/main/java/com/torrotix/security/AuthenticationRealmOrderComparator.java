/*
 * Orders authentication realms by their sort order, the order in which logins try them; realms
 * with the same sort order are ordered by name and then by id so the order is total.
 */
package com.torrotix.security;

import java.io.Serializable;
import java.util.Comparator;

public class AuthenticationRealmOrderComparator implements Comparator<AuthenticationRealm>, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public int compare(AuthenticationRealm realm1, AuthenticationRealm realm2) {
        int result = Integer.compare(realm1.getSortOrder(), realm2.getSortOrder());
        if (result == 0) {
            result = new NamedComparator().compare(realm1, realm2);
        }
        if (result == 0) {
            result = String.valueOf(realm1.getId()).compareTo(String.valueOf(realm2.getId()));
        }
        return result;
    }
}
