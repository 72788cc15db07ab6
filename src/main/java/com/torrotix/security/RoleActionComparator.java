/*
 * Orders role-to-action grants by action name, then by resource role name, a grant without a
 * resource role (the standard grant) coming before those with one, and last by role name.
 */
package com.torrotix.security;

import java.io.Serializable;
import java.util.Comparator;

public class RoleActionComparator implements Comparator<RoleAction>, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public int compare(RoleAction ra1, RoleAction ra2) {
        NamedComparator names = new NamedComparator();

        int result = names.compare(ra1.getAction(), ra2.getAction());
        if (result == 0) {
            SecurityResourceRole rr1 = ra1.getResourceRole();
            SecurityResourceRole rr2 = ra2.getResourceRole();
            if (rr1 == null && rr2 != null) {
                result = -1;
            }
            else if (rr1 != null && rr2 == null) {
                result = 1;
            }
            else if (rr1 != null) {
                result = names.compare(rr1, rr2);
            }
        }
        if (result == 0) {
            result = names.compare(ra1.getRole(), ra2.getRole());
        }
        return result;
    }
}
