/*
 * Declares the calls that license code uses to set up the RCL library (registry use, node-locked
 * mode, logging, server host and port, server version check) and to get LicenseControl and License
 * objects; every call may throw LicenseException.
 */
package com.torrotix.ds.subsys.deploy.license.rcl;

import com.ibm.rcl.ibmratl.License;
import com.ibm.rcl.ibmratl.LicenseControl;
import com.ibm.rcl.ibmratl.LicenseException;

public interface ILicenseControlFactory {
    void ignoreRegistrySettings(boolean value) throws LicenseException;

    void useNodeLocked(boolean value) throws LicenseException;

    void initializeRCLLogging(String logFileName) throws LicenseException;

    void configureLicenseServerPortAtHostVals(String serverInfo) throws LicenseException;

    void checkServerVersion(String value) throws LicenseException;

    LicenseControl getLicenseControl(String licKey) throws LicenseException;

    /**
     * The parameter order is the one that MultiLicenseRCLConnection.createLicense fills in,
     * passing its featureName as licKey and its licenseKey as appID.
     */
    License newLicense(String licKey, String appID, int appIDLocationType, int licenseCount, int useTransient, int[] expirationDate) throws LicenseException;
}
