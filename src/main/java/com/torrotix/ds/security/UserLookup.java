/*
 * Tracks which SecurityUser the current thread acts as. The user is held in a ThreadLocal, and the
 * nobody user is used when none is bound. setUser binds or clears the thread's user and applies a
 * translation locale. The doAs and impersonate helpers save the current user, bind another, run
 * the action, then restore the saved user in a finally block. Well-known users are fetched by
 * fixed ids through the user factory, each lookup inside a short transaction. The system and
 * nobody users are cached in static fields after their first load, and the static predicates
 * compare users by those same ids.
 */
package com.torrotix.ds.security;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;

import java.util.Locale;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class UserLookup
implements com.torrotix.security.UserLookup {

    private static final Logger log = Logger.getLogger(UserLookup.class);

    /**
     * A ThreadLocal value stays on its thread until removed, so the helpers below pair every bind
     * with a restore.
     */
    private static final ThreadLocal<SecurityUser> userBinding =
        new ThreadLocal<SecurityUser>();

    /** Read-only cache of the system user. */
    private static SecurityUser systemUser;

    /** Read-only cache of the "nobody" user. */
    private static SecurityUser nobodyUser;

    /**
     * Get the current user from the userBinding.
     * If no user has been bound to the thread, this method will return the "nobody" user.
     * @return The current user; may be "nobody".
     */
    public static SecurityUser getUser() {
        SecurityUser user = userBinding.get();

        // An unbound thread reads as nobody instead of null, unless the nobody lookup itself
        // returned null.
        if (user == null) {
            user = getNobodyUser();
        }

        return user;
    }

    /**
     * Sets the current user of this thread and applies the user's locale,
     * or the fallback locale if the user has none.
     */
    public static void setUser(SecurityUser user, Locale fallbackLocale) {

        if (log.isDebugEnabled()) {
            // The Exception is created only so the log shows the caller's stack; it is never
            // thrown.
            log.debug("Setting user to " + user + " from the following stack:", new Exception());
        }

        // Null counts as nobody, so setUser(null) and binding nobody both clear the thread's user
        // and reset the locale instead of storing nobody.
        if (isNobody(user)) {
            // we are removing the user
            userBinding.remove();
            TranslateUtil.getInstance().setCurrentLocale(null);
        }
        else {
            // A ghosted user is refused before the binding changes, so the previous user stays
            // bound.
            if (user.isGhosted()) {
                throw new IllegalArgumentException("User is deleted");
            }
            SecurityUser oldUser = userBinding.get();
            boolean isSameUser = isSameUser(oldUser, user);
            // Binding the same id again does nothing, so the locale is not reapplied even if a
            // different fallback is passed. Switching to another user runs the locale choice
            // again.
            if (!isSameUser) {
                userBinding.set(user);
                // Binding the system user leaves the current translation locale untouched.
                if (!isSystemUser(user)) {
                    UserPreferences preferences = getPreferences(user);
                    // A stored root locale counts as unset. Example: a root preference with
                    // fallback French selects French, and no preference with no fallback leaves
                    // the current locale as it was.
                    boolean usePrefLocale=preferences.hasUserDefinedLocale() && !preferences.isLocaleRoot();
                    boolean useFallbackLocale=fallbackLocale != null;
                    if (usePrefLocale) {
                        TranslateUtil.getInstance().setCurrentLocale(preferences.getLocale());
                    }
                    else if(useFallbackLocale) {
                        // no locale on the user or use root locale so select prefered locale
                        preferences.setLocale(fallbackLocale);
                        TranslateUtil.getInstance().setCurrentLocale(fallbackLocale);
                    }

                }
            }
        }

    }

    public static void setUser(SecurityUser user) {
        setUser(user, null);
    }

    /**
     * Looks the user up in its own transaction and then binds it. If the lookup returns null,
     * setUser takes the nobody branch and clears the binding.
     */
    public static void setUserById(String userId) {
        SecurityUser result = null;
        TxManager txman = UDTxManagerLookup.get();

        txman.begin();
        try {
            result = FactoryLookup.getUserFactory().getUserById(userId);
        }
        finally {
            txman.end();
        }

        setUser(result);
    }

    /**
     * The system user.
     */
    public static SecurityUser getSystemUser() {
        // Loaded on first use and then kept. A null result is not cached, so the lookup runs again
        // on the next call.
        if (systemUser == null) {
            systemUser = getUserById("20000000000000000000000111000000");
        }
        return systemUser;
    }

    /**
     * The nobody/guest user.
     * This is the identity used for all tasks without bound users.
     */
    public static SecurityUser getNobodyUser() {
        if (nobodyUser == null) {
            nobodyUser = getUserById("20000000000000000000011111000000");
        }
        return nobodyUser;
    }

    /**
     * The administrator user.
     */
    public static SecurityUser getAdminUser() {
        // Unlike the system and nobody users, this user is not cached, so every call runs a new
        // lookup and transaction.
        return getUserById("20000000000000000000000001000000");
    }

    /**
     * The discovery user.
     */
    public static SecurityUser getDiscoveryUser() {
        return getUserById("fcb9ec26-4f0d-4c8a-83df-2a55afcb7153");
    }

    public static SecurityUser getNoPermissionsUser() {
        return getUserById("cb696ca8-108c-4418-8aee-8e8cc7482078");
    }

    /**
     * The configure user.
     */
    public static SecurityUser getConfigureUser() {
        return getUserById("79f349d5-0c10-476b-a8ca-35367cf689c9");
    }

    /**
     * The version importer user.
     */
    public static SecurityUser getVersionImportUser() {
        return getUserById("3bc38da4-4811-4aa6-bef3-05d87d34d0b5");
    }

    private static SecurityUser getUserById(String userId) {
        SecurityUser result = null;
        TxManager txman = UDTxManagerLookup.get();

        // end() runs in finally, so the transaction is closed even when the lookup throws, and the
        // exception still propagates.
        txman.begin();
        try {
            result = FactoryLookup.getUserFactory().getUserById(userId);
        }
        finally {
            txman.end();
        }

        return result;
    }

    /**
     * Returns true if the user has administrator privileges (or is a user that needs
     * to be treated like an administrator), otherwise, false.
     */
    public static boolean isAdmin(SecurityUser user) {
        // True for the fixed admin id or any id flagged with all permissions in
        // SecurityConfiguration, and false for null.
        return user != null
            && (user.getId().equals("20000000000000000000000001000000")
                || SecurityConfiguration.getInstance().isUserWithAllPermissions(user.getId()));
    }

    /**
     * Returns true if the user is the "nobody" user, otherwise, false.
     */
    public static boolean isNobody(SecurityUser user) {
        // Treating null as nobody matches getUser's fallback and the clearing branch in setUser.
        return user == null
            || user.getId().equals("20000000000000000000011111000000");
    }

    /**
     * Returns true if the user is the system user, otherwise, false.
     */
    public static boolean isSystemUser(SecurityUser user) {
        return user != null
            && (user.getId().equals("20000000000000000000000111000000"));
    }

    public static UserPreferences getPreferences(SecurityUser user) {
        // Builds a new UserPreferences on every call; nothing is cached here.
        return new UserPreferences(user);
    }

    public static boolean isCurrentUser(SecurityUser other) {
        SecurityUser currentUser = getUser();

        return isSameUser(currentUser, other);
    }

    private static boolean isSameUser(SecurityUser first, SecurityUser second) {
        // Nobody and null count as the same user. Otherwise ids decide, so two separate objects
        // for the same user compare as equal.
        if (isNobody(first)) {
            return isNobody(second);
        }

        return !isNobody(second) && first.getId().equals(second.getId());
    }

    /**
     * @see com.torrotix.security.UserLookup#getCurrentUser()
     */
    @Override
    public SecurityUser getCurrentUser() {
        // Instance entry point for the com.torrotix.security.UserLookup interface. It reads the
        // same thread binding as the static getUser.
        return getUser();
    }
    
    public static void doAsUser(String userId, Runnable runnable) {
        // The user is looked up, in its own transaction, before anything is bound.
        doAsUser(getUserById(userId), runnable);
    }

    /**
     * Executes the specified action with the specified user bound.
     * @param user to bind
     * @param runnable action to run
     */
    public static void doAsUser(SecurityUser user, Runnable runnable) {
        // The saved user is nobody when nothing was bound. Restoring nobody clears the binding
        // instead of storing it, so the thread ends as it began.
        SecurityUser currentUser = getUser();
        
        // setUser is outside the try, so if it throws for a ghosted user nothing was bound and
        // nothing is restored.
        setUser(user);
        try {
            runnable.run();
        }
        finally {
            // The restore goes through setUser with no fallback locale, so the previous user's
            // locale is applied only if that user has a stored preference.
            setUser(currentUser);
        }
    }

    /**
     * Executes the specified action with the specified user bound.
     * @param user to bind
     * @param callable action to call
     * @return whatever the callable returns
     */
    public static <T> T doAsUser(SecurityUser user, Callable<T> callable) throws Exception {
        SecurityUser currentUser = getUser();

        setUser(user);
        try {
            // Exceptions from the callable propagate unchanged, after the previous user has been
            // restored.
            return callable.call();
        }
        finally {
            setUser(currentUser);
        }
    }

    /**
     * Executes the specified action with the system user bound.
     * @param callable action to call
     * @return whatever the callable returns
     */
    public static <T> T doAsSystemUser(Callable<T> callable) throws Exception {
        return doAsUser(getSystemUser(), callable);
    }
    
    /**
     * Executes the specified action with the system user bound.
     * @param runnable action to run
     */
    public static void doAsSystemUser(Runnable runnable) {
        doAsUser(getSystemUser(), runnable);
    }
    
    /**
     * Executes the specified action with the specified user bound.
     * Can throw exceptions.
     * @param user to bind
     * @param action action to execute
     * @return whatever the action returns
     */
    public static <T, X extends Throwable>
    T impersonate(SecurityUser user, ImpersonationAction<T, X> action) throws X {
        // Uses the same save, bind and restore sequence as doAsUser. The action's declared
        // exception type X passes through without wrapping, so callers are not made to catch
        // Exception.
        SecurityUser currentUser = getUser();

        setUser(user);
        try {
            return action.execute();
        }
        finally {
            setUser(currentUser);
        }
    }

    /**
     * Executes the specified action with the specified user bound.
     * Can throw exceptions.
     * @param user to bind
     * @param action action to execute
     */
    public static <X extends Throwable>
    void impersonate(SecurityUser user, VoidImpersonationAction<X> action) throws X {
        SecurityUser currentUser = getUser();

        setUser(user);
        try {
            action.execute();
        }
        finally {
            setUser(currentUser);
        }
    }

    /**
     * Executes the specified action with the system user bound.
     * Can throw exceptions.
     * @param action action to execute
     * @return whatever the action returns
     */
    public static <T, X extends Throwable>
    T impersonateSystem(ImpersonationAction<T, X> action) throws X {
        // Binds the cached system user. If the system user was already bound, both setUser calls
        // do nothing.
        return impersonate(getSystemUser(), action);
    }

    /**
     * Executes the specified action with the system user bound.
     * Can throw exceptions.
     * @param action action to execute
     */
    public static <X extends Throwable>
    void impersonateSystem(VoidImpersonationAction<X> action) throws X {
        impersonate(getSystemUser(), action);
    }

    @FunctionalInterface
    public interface ImpersonationAction<R, X extends Throwable> {
        /**
         * Lets a lambda throw a chosen checked exception type X, which impersonate then declares.
         */
        R execute() throws X;
    }
    
    @FunctionalInterface
    public interface VoidImpersonationAction<X extends Throwable> {
        void execute() throws X;
    }
    
}
