/*
 * Holds process-wide singletons in plain static fields with no locking: a LocalAccessManager and
 * an OpenIDAccessManager. Each getter returns what its setter last stored, or null before any set.
 */
package com.torrotix.security;

public class AccessManagerFactory {
    private static LocalAccessManager instance = null;
    private static OpenIDAccessManager openIDAccessManager = null;

    public static LocalAccessManager getAccessManager() {
        return AccessManagerFactory.instance;
    }

    public static void setAccessManager(LocalAccessManager singleton) {
        AccessManagerFactory.instance = singleton;
    }

    public static OpenIDAccessManager getOpenIDAccessManager() {
        return openIDAccessManager;
    }

    public static void setOpenIDAccessManager(OpenIDAccessManager openIDAccessManager) {
        AccessManagerFactory.openIDAccessManager = openIDAccessManager;
    }
}
