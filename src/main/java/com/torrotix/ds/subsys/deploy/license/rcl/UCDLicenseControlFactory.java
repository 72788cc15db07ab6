/*
 * Instance wrapper that forwards each ILicenseControlFactory call unchanged to the matching static
 * method of LicenseControlFactory, adding no checks or state of its own. getInstance lazily
 * creates the shared instance, and setInstance replaces it; passing null makes the next
 * getInstance build a fresh one.
 */
package com.torrotix.ds.subsys.deploy.license.rcl;

import com.ibm.rcl.ibmratl.License;
import com.ibm.rcl.ibmratl.LicenseControl;
import com.ibm.rcl.ibmratl.LicenseControlFactory;
import com.ibm.rcl.ibmratl.LicenseException;

/**
 * An implementation of ILicenseControlFactory that delegates to the underlying com.ibm.rcl.ibmratl.LicenseControlFactory
 */
public class UCDLicenseControlFactory implements ILicenseControlFactory {

    /**
     * Shared instance, created lazily on first access; access to it is not synchronized.
     */
    private static UCDLicenseControlFactory instance;
    
    public static void setInstance(UCDLicenseControlFactory inst) {
        instance = inst;
    }
    
    public static UCDLicenseControlFactory getInstance() {
        if (instance == null) {
            instance = new UCDLicenseControlFactory();
        }
        return instance;
    }
    
    /**
     * The constructor is private, so instances come only from getInstance, and the class cannot be
     * subclassed elsewhere.
     */
    private UCDLicenseControlFactory() {
    }

    @Override
    public void ignoreRegistrySettings(boolean ignore) throws LicenseException {
        LicenseControlFactory.ignoreRegistrySettings(ignore);
    }


    @Override
    public void useNodeLocked(boolean use) throws LicenseException {
        LicenseControlFactory.useNodeLocked(use);
    }


    @Override
    public void initializeRCLLogging(String path) throws LicenseException {
        LicenseControlFactory.initializeRCLLogging(path);
    }

    @Override
    public void configureLicenseServerPortAtHostVals(String portAtHostVals) throws LicenseException {
        LicenseControlFactory.configureLicenseServerPortAtHostVals(portAtHostVals);
    }

    @Override
    public void checkServerVersion(String check) throws LicenseException {
        LicenseControlFactory.checkServerVersion(check);        
    }

    @Override
    public LicenseControl getLicenseControl(String serverPath) throws LicenseException {
        return LicenseControlFactory.getLicenseControl(serverPath);
    }

    /**
     * All arguments are passed through unvalidated, including the expiry array.
     */
    @Override
    public License newLicense(String featureName, String licenseKey, int dupGroup, int numberOfLicenses, int lingerTime, int[] expiry)
        throws LicenseException {
        return LicenseControlFactory.newLicense(featureName, licenseKey, dupGroup, numberOfLicenses, lingerTime, expiry);
    }

}
