/*
 * Stand-in for the RCL licence-server client, which no package registry serves; it always
 * refuses. A connection to a licence server; the stand-in's LicenseControlFactory never hands one
 * out, because no licence server can be reached.
 */
package com.ibm.rcl.ibmratl;

public interface LicenseControl {

    void setLicensePath(String licensePath) throws LicenseException;

    void setRetryForever(boolean retryForever) throws LicenseException;

    FeatureInfo getFeatureInfo(String featureName) throws LicenseException;

    boolean isFeatureAvailable(String featureName) throws LicenseException;

    String[] getFeatureList();
}
