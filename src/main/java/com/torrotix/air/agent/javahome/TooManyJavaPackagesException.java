/*
 * IOException subtype with no state beyond message and cause; its four constructors mirror
 * IOException's, so callers can catch it apart from other I/O failures.
 */
package com.torrotix.air.agent.javahome;

import java.io.IOException;

public class TooManyJavaPackagesException extends IOException {

    public static final long serialVersionUID = 1L;


    public TooManyJavaPackagesException() {
        super();
    }

    public TooManyJavaPackagesException(String message) {
        super(message);
    }

    public TooManyJavaPackagesException(Throwable cause) {
        super(cause);
    }

    public TooManyJavaPackagesException(String message, Throwable cause) {
        super(message, cause);
    }
}
