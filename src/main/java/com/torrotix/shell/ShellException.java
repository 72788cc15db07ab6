package com.torrotix.shell;

/**
 * This exception signals issues raised by the shell.
 */
public class ShellException extends Exception {
    
    /**
     * Kept fixed so serialized instances stay readable by later builds of this class.
     */
    private static final long serialVersionUID = 3701846970841572064L;

    /**
     * ctor
     */
    public ShellException() {
        super();
    }

    /**
     * ctor
     * @param msg message
     */
    public ShellException(String msg) {
        super(msg);
    }

    /**
     * ctor
     * @param msg message
     * @param cause cause
     */
    public ShellException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /**
     * ctor
     * @param cause cause
     */
    public ShellException(Throwable cause) {
        super(cause);
    }
}
