/*
 * Stand-in for the RCL licence-server client, which no package registry serves; it always
 * refuses. Holds the client settings (registry use, node-locked mode, log location, server
 * addresses, server version check) and builds licence requests; connecting to a licence server
 * always throws LicenseException, and the licences it builds can never be checked out.
 */
package com.ibm.rcl.ibmratl;

public final class LicenseControlFactory {

    private static boolean ignoreRegistrySettings;
    private static boolean nodeLocked;
    private static String logPath;
    private static String serverPortAtHostVals;
    private static String serverVersionCheck;

    private LicenseControlFactory() {
    }

    public static synchronized void ignoreRegistrySettings(boolean ignore) throws LicenseException {
        ignoreRegistrySettings = ignore;
    }

    public static synchronized void useNodeLocked(boolean use) throws LicenseException {
        nodeLocked = use;
    }

    public static synchronized void initializeRCLLogging(String path) throws LicenseException {
        logPath = path;
    }

    public static synchronized void configureLicenseServerPortAtHostVals(String portAtHostVals)
            throws LicenseException {
        serverPortAtHostVals = portAtHostVals;
    }

    public static synchronized void checkServerVersion(String check) throws LicenseException {
        serverVersionCheck = check;
    }

    /**
     * Always refuses: the stand-in cannot reach a licence server.
     * @throws LicenseException always
     */
    public static synchronized LicenseControl getLicenseControl(String serverPath) throws LicenseException {
        String target = serverPath;
        if (target == null || target.isEmpty()) {
            target = serverPortAtHostVals;
        }
        throw new LicenseException(LicenseException.SERVER_NOT_REACHABLE, String.format(
                "Licence server %s is not reachable: this build has no RCL licensing client "
                + "(node-locked %b, registry settings %s, log %s, version check %s)",
                target, nodeLocked, ignoreRegistrySettings ? "ignored" : "used", logPath,
                serverVersionCheck));
    }

    /**
     * Builds a licence request for the feature; checking it out always fails.
     */
    public static License newLicense(String featureName, String licenseKey, int dupGroup,
            int numberOfLicenses, int lingerTime, int[] expiry) throws LicenseException {
        if (featureName == null || featureName.isEmpty()) {
            throw new LicenseException(LicenseException.LICENSE_NOT_AVAILABLE, "No feature named");
        }
        return new License(featureName, licenseKey, numberOfLicenses);
    }
}
