/*
 * Stand-in for the RCL licence-server client, which no package registry serves; it always
 * refuses. Thrown when a licence checkout is refused because the licence is not available, which
 * in the stand-in is every checkout.
 */
package com.ibm.rcl.ibmratl;

public class LicenseNotAvailableException extends LicenseException {
    private static final long serialVersionUID = 1L;

    public LicenseNotAvailableException(String message) {
        super(LICENSE_NOT_AVAILABLE, message);
    }
}
