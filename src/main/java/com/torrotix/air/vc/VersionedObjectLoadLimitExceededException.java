/*
 * Thrown when a session has loaded more persistent objects than the configured maximum session
 * size, ending the request before it exhausts memory.
 */
package com.torrotix.air.vc;

public class VersionedObjectLoadLimitExceededException
extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public VersionedObjectLoadLimitExceededException(String message) {
        super(message);
    }
}
