/*
 * Stand-in for the FlexNet licence-server client, which no package registry serves; it always
 * refuses. This is the client's checked exception: every licence request, response and transport
 * call of the stand-in throws it.
 */
package com.flexnet.lm;

public class FlxException extends Exception {
    private static final long serialVersionUID = 1L;

    public FlxException(String message) {
        super(message);
    }

    public FlxException(String message, Throwable cause) {
        super(message, cause);
    }
}
