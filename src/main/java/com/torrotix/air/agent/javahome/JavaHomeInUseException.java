/*
 * Signals that a java home cannot be deleted because the active or configured home uses it; as an
 * IOException it passes through the helper's IOException-declaring methods.
 */
package com.torrotix.air.agent.javahome;

import java.io.IOException;

public class JavaHomeInUseException extends IOException {
    public static final long serialVersionUID = 1L;

    public JavaHomeInUseException() {
        super();
    }

    public JavaHomeInUseException(String message) {
        super(message);
    }

    public JavaHomeInUseException(Throwable cause) {
        super(cause);
    }

    public JavaHomeInUseException(String message, Throwable cause) {
        super(message, cause);
    }
}
