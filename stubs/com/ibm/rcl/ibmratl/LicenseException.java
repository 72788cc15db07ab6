/*
 * Stand-in for the RCL licence-server client, which no package registry serves; it always
 * refuses. The client's checked exception, with a numeric licence error code: connecting to a
 * licence server and checking a licence out throw it.
 */
package com.ibm.rcl.ibmratl;

public class LicenseException extends Exception {
    private static final long serialVersionUID = 1L;

    /** Error code: no licence server can be reached. */
    public static final int SERVER_NOT_REACHABLE = 1;
    /** Error code: the requested licence is not available. */
    public static final int LICENSE_NOT_AVAILABLE = 2;
    /** Error code: the licence is not checked out. */
    public static final int LICENSE_NOT_CHECKED_OUT = 3;

    private final int licenseError;

    public LicenseException(int licenseError, String message) {
        super(message);
        this.licenseError = licenseError;
    }

    /**
     * @return the licence error code
     */
    public int getLicenseError() {
        return licenseError;
    }
}
