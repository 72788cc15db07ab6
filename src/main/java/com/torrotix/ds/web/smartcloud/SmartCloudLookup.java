/*
 * Holds the one SmartCloud implementation used by the process in a static field guarded by the
 * class lock. setImplFromClasspath picks the implementation by checking whether two integration
 * classes can be loaded, and setImpl can override that choice. getImpl and getSmartCloud then hand
 * the chosen implementation out, so one of the setters must run before the first lookup.
 */
package com.torrotix.ds.web.smartcloud;

import org.apache.log4j.Logger;

public class SmartCloudLookup {
    private final static Logger log =
            Logger.getLogger(SmartCloudLookup.class);

    /**
     * Null until setImpl or setImplFromClasspath runs.
     */
    private static SmartCloud impl;

    /**
     * Throws IllegalStateException if nothing has been installed yet, rather than returning null.
     */
    public static synchronized SmartCloud getImpl() {
        if (impl == null) {
            throw new IllegalStateException("Smartcloud integration not initialized");
        }

        return impl;
    }
    
    public static synchronized void setImpl(SmartCloud impl) {
        SmartCloudLookup.impl = impl;
    }
    
    public static void setImplFromClasspath() {
        // Both classes must load; if either is missing, every lookup instead answers with the
        // unavailable implementation.
        if (isClassPresent("org.jruby.embed.ScriptingContainer") && 
                isClassPresent("com.ibm.ccl.iwd.internal.IWDServiceProvider")) {
            SmartCloudLookup.setImpl(new SmartCloudAvailableImpl());
            log.info("IPAS/IWD/SCO/ICO integration available");
        }
        else {
            SmartCloudLookup.setImpl(new SmartCloudUnavailableImpl());
            log.info("IPAS/IWD/SCO/ICO integration unavailable: "
                    + "integration package required");
        }
    }
    
    private static boolean isClassPresent(String className) {
        try {
            // Class.forName also initializes the class, so a class whose static setup fails throws
            // an Error here that is not caught.
            Class.forName(className);
            return true;
        }
        catch (ClassNotFoundException e) {
            return false;
        }
    }
    
    public SmartCloud getSmartCloud() {
        return getImpl();
    }
}
