/*
 * Tells the security layer which user the current request or task acts as. The server's
 * implementation is com.torrotix.ds.security.UserLookup, which reads the thread's user binding;
 * SecurityConfiguration holds the instance in use.
 */
package com.torrotix.security;

public interface UserLookup {

    /**
     * @return the user the current thread acts as
     */
    SecurityUser getCurrentUser();
}
