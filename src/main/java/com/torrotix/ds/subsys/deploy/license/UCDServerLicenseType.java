/*
 * The two server license types, each pairing a feature string with a display name, used as
 * FeatureReference values.
 */
package com.torrotix.ds.subsys.deploy.license;

/**
 * The 2 different types of server licenses.
 */
public enum UCDServerLicenseType implements FeatureReference {
    
    PVU("IBMUCD_PVU", "Managed Capacity"), AUTHORIZED("IBMUCD_Server", "Server Agent");
    
    private final String displayName;
    private final String featureString;
    
    private UCDServerLicenseType(String featureString, String displayName) {
        this.displayName = displayName;
        this.featureString = featureString;
    }

    @Override
    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * The feature string.  Same as getFeatureString(false);
     * @return The feature name of the license type.
     */
    @Override
    public String getFeatureString() {
        return this.featureString;
    }

    /**
     * Server types have no separate z/OS feature, so isZos is ignored.
     */
    @Override
    public String getFeatureString(boolean isZos) {
        return getFeatureString();
    }
}
