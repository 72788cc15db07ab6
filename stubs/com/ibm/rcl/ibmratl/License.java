/*
 * Stand-in for the RCL licence-server client, which no package registry serves; it always
 * refuses. A licence request for one feature, as LicenseControlFactory.newLicense builds it.
 * Checking it out always throws LicenseNotAvailableException, so it is never checked out: the
 * checked-out vendor string is always null and checking it in throws.
 */
package com.ibm.rcl.ibmratl;

public class License {

    private final String featureName;
    private final String keyString;
    private final int licenseCount;
    private boolean noLicenseWizard;

    License(String featureName, String keyString, int licenseCount) {
        this.featureName = featureName;
        this.keyString = keyString;
        this.licenseCount = licenseCount;
    }

    /**
     * @return the name of the feature this licence is for
     */
    public String getFeatureName() {
        return featureName;
    }

    /**
     * @return the id the licence was requested under
     */
    public String getKeyString() {
        return keyString;
    }

    /**
     * Turns off the interactive licence wizard for this licence.
     */
    public void SetNoLicenseWizard() {
        noLicenseWizard = true;
    }

    /**
     * Always refuses: the stand-in grants no licence.
     * @throws LicenseNotAvailableException always
     */
    public void Out_Name() throws LicenseException {
        throw new LicenseNotAvailableException(String.format(
                "Licence %s (%d) is not available: this build has no RCL licensing client%s",
                featureName, licenseCount, noLicenseWizard ? "" : "; no licence wizard either"));
    }

    /**
     * @throws LicenseException always, since the licence is never checked out
     */
    public void In_Name() throws LicenseException {
        throw new LicenseException(LicenseException.LICENSE_NOT_CHECKED_OUT,
                "Licence " + featureName + " is not checked out");
    }

    /**
     * @return the vendor string of the checked-out licence; always null, since it is never
     *         checked out
     */
    public String Obtain_VendorString_CheckedOut_License() throws LicenseException {
        return null;
    }
}
