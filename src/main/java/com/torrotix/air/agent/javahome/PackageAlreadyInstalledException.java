/*
 * IOException subtype thrown by JavaPackage.install when the digest-named target directory already
 * exists, so callers can tell a repeat install apart from other I/O failures.
 */
package com.torrotix.air.agent.javahome;

import java.io.IOException;

public class PackageAlreadyInstalledException extends IOException {

    public static final long serialVersionUID = 1L;


    public PackageAlreadyInstalledException() {
        super();
    }

    public PackageAlreadyInstalledException(String message) {
        super(message);
    }

    public PackageAlreadyInstalledException(Throwable cause) {
        super(cause);
    }

    public PackageAlreadyInstalledException(String message, Throwable cause) {
        super(message, cause);
    }
}
