/*
 * Gives callers an object to hold in place of calls to UserLookup's static methods. Every method
 * passes its arguments unchanged to the UserLookup static method of the same name and returns that
 * method's result. The class keeps no state of its own, so a subclass that overrides some methods
 * still reaches the real static methods for the rest. Callers take the shared INSTANCE or accept a
 * replacement in a constructor, as the agent property-sheet write interceptor does.
 */
package com.torrotix.ds.persistence.database;

import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.security.UserPreferences;
import com.torrotix.security.SecurityUser;

import java.util.concurrent.Callable;

/**
 * {@link UserLookup} makes extensive use of static methods.
 * Its makes it difficult to test methods that call these static methods.
 * This class makes it easier to test by delegating to the static {@link UserLookup}
 * methods and allowing the instance methods to be overridden when necessary.
 */
@SuppressWarnings("deprecation")
public class UserLookupWrapper {
    /**
     * Shared default instance; the class has no fields, so one object can serve every caller.
     */
    public static final UserLookupWrapper INSTANCE = new UserLookupWrapper();

    public SecurityUser getUser() {
        return UserLookup.getUser();
    }

    public void setUser(SecurityUser user) {
        UserLookup.setUser(user);
    }

    public UserPreferences getPreferences(SecurityUser user) {
        return UserLookup.getPreferences(user);
    }

    public void doAsUser(SecurityUser user, Runnable runner) {
        UserLookup.doAsUser(user, runner);
    }

    public void doAsSystemUser(Runnable runner) {
        UserLookup.doAsSystemUser(runner);
    }

    public <T> T doAsSystemUser(Callable<T> runner) throws Exception {
        return UserLookup.doAsSystemUser(runner);
    }

    public SecurityUser getSystemUser() {
        return UserLookup.getSystemUser();
    }

    public boolean isAdmin(SecurityUser user) {
        return UserLookup.isAdmin(user);
    }

    public boolean isNobody(SecurityUser user) {
        return UserLookup.isNobody(user);
    }

    public boolean isCurrentUser(SecurityUser user) {
        return UserLookup.isCurrentUser(user);
    }

    /**
     * Both impersonateSystem overloads keep the action's own checked exception type X in the
     * throws clause instead of widening it to Exception.
     */
    public <T, X extends Throwable>
    T impersonateSystem(UserLookup.ImpersonationAction<T, X> action) throws X {
        return UserLookup.impersonateSystem(action);
    }

    public <X extends Throwable>
    void impersonateSystem(UserLookup.VoidImpersonationAction<X> action) throws X{
        UserLookup.impersonateSystem(action);
    }

    public SecurityUser getAdminUser() {
        return UserLookup.getAdminUser();
    }

    public SecurityUser getNobodyUser() {
        return UserLookup.getNobodyUser();
    }
}
