/*
 * Thrown when a licence cannot be checked out or assigned, for example to an agent that a
 * deployment needs.
 */
package com.torrotix.ds.subsys.deploy.license;

public class UCDLicenseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UCDLicenseException(String message) {
        super(message);
    }

    public UCDLicenseException(String message, Throwable cause) {
        super(message, cause);
    }

    public UCDLicenseException(Throwable cause) {
        super(cause);
    }
}
