/*
 * IOException subtype with no state beyond message and cause; its four constructors mirror
 * IOException's, so callers can catch it apart from other I/O failures.
 */
package com.torrotix.air.agent.javahome.archive;

import java.io.IOException;

public class PathConstructionException extends IOException {

    private static final long serialVersionUID = 1L;


    public PathConstructionException() {
        super();
    }

    public PathConstructionException(String message) {
        super(message);
    }

    public PathConstructionException(Throwable cause) {
        super(cause);
    }

    public PathConstructionException(String message, Throwable cause) {
        super(message, cause);
    }
}
