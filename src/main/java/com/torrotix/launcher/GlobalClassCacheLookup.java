/*
 * Finds the class cache shared by the whole JVM: one ClassCache per class loader of this class,
 * so every web application class loader created in one server process shares it.
 */
package com.torrotix.launcher;

public class GlobalClassCacheLookup {

    private static final ClassCache GLOBAL = new ClassCache();

    /**
     * @return the process-wide cache.
     */
    public ClassCache getCache() {
        return GLOBAL;
    }
}
