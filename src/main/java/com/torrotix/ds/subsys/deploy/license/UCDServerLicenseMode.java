/*
 * Enumerates server license modes, each with a display name, the license feature it uses (a server
 * or agent type, or null) and whether a license must be acquired for it.
 */
package com.torrotix.ds.subsys.deploy.license;

/**
 * An enumeration of all possible server license modes.
 *
 */
public enum UCDServerLicenseMode {
    /**
     * MIXED and PVU use server types and acquire a license; FLOATING uses the floating agent type
     * and does not; the last two have no feature.
     */
    MIXED("Mixed", UCDServerLicenseType.AUTHORIZED, true), 
    PVU("PVU", UCDServerLicenseType.PVU, true), 
    FLOATING("Floating", UCDAgentLicenseType.FLOATING, false), 
    UNLICENSED("Unlicensed", null, false),
    UNAVAILABLE("Unavailable",null, false);
    
    /**
     * Returns a new array each call, in this fixed order.
     */
    public static UCDServerLicenseMode[] getLicenseModeOrder() {
        return new UCDServerLicenseMode[] { MIXED, PVU, FLOATING, UNLICENSED, UNAVAILABLE };
    }
    
    private final String displayName;
    private final FeatureReference feature;
    private final boolean acquireLicense;
    
    UCDServerLicenseMode(String displayName, FeatureReference feature, boolean acquire) {
        this.feature = feature;
        this.displayName = displayName;
        this.acquireLicense = acquire;
    }
    
    /**
     * True only for MIXED and PVU.
     */
    @SuppressWarnings("javadoc")
    public boolean shouldAcquireLicense() {
        return this.acquireLicense;
    }
    
    public String getDisplayName() {
        return displayName;
    }
    
    public FeatureReference getFeature() {
        return this.feature;
    }
}
