/*
 * Wraps a failure status from the Impersonater helper in an IOException, so code handling I/O
 * errors also catches it; getStatus returns the reported code and message.
 */
package com.torrotix.shell.impersonation.windows;

import java.io.IOException;

/**
 * Thrown when the Impersonater helper reports a failure status.
 */
public class ImpersonaterException extends IOException {
    private static final long serialVersionUID = 1L;

    private final ImpersonaterStatus status;

    public ImpersonaterException(ImpersonaterStatus status) {
        // A status with code 5 and message "denied" gives "Impersonation failed (5): denied".
        super("Impersonation failed (" + status.getCode() + "): " + status.getMessage());
        this.status = status;
    }

    public ImpersonaterStatus getStatus() {
        return status;
    }
}
