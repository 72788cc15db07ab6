/*
 * A security object that has a display name: users, groups, roles, teams, actions, resources and
 * resource types. NamedComparator sorts any of them by that name.
 */
package com.torrotix.security;

public interface Named {

    /**
     * @return the name of this object
     */
    String getName();
}
