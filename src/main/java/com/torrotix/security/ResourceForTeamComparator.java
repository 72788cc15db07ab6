/*
 * Orders resource-to-team mappings by resource name, then team name, then resource role name, a
 * mapping without a resource role (the standard mapping) coming before those with one.
 */
package com.torrotix.security;

import java.io.Serializable;
import java.util.Comparator;

public class ResourceForTeamComparator implements Comparator<ResourceForTeam>, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public int compare(ResourceForTeam rft1, ResourceForTeam rft2) {
        NamedComparator names = new NamedComparator();

        int result = names.compare(rft1.getResource(), rft2.getResource());
        if (result == 0) {
            result = names.compare(rft1.getTeamSpace(), rft2.getTeamSpace());
        }
        if (result == 0) {
            SecurityResourceRole rr1 = rft1.getResourceRole();
            SecurityResourceRole rr2 = rft2.getResourceRole();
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
        return result;
    }
}
