package com.torrotix.commons.util.processes;

import java.io.IOException;

/**
 * An exception that is thrown when a process returns a bad status.
 */
public class ProcessException
extends IOException {
    //********************************************************************************
    // Class data
    //********************************************************************************
    
    private static final long serialVersionUID = 1L;
    
    
    //********************************************************************************
    // Instance data
    //********************************************************************************

    // The exit code of the process that encountered the exception
    private final int exitCode;

    
    //********************************************************************************
    // Constructors
    //********************************************************************************

    /**
     * Constructor.
     * @param exitCode the exit code of the process that encountered the exception
     * @param cause the cause of the exception
     */
    public ProcessException(int exitCode, Throwable cause) {
        // The no-argument super constructor leaves the message null, so toString shows only the
        // class and exit code. initCause is allowed here because no cause has been set yet.
        initCause(cause);
        this.exitCode = exitCode;
    }

    /**
     * Constructor.
     * @param exitCode the exit code of the process that encountered the exception
     * @param message the detail message
     */
    public ProcessException(int exitCode, String message) {
        super(message);
        this.exitCode = exitCode;
    }


    //********************************************************************************
    // Instance access
    //********************************************************************************

    /**
     * Gets the status code of the process that encountered this exception.
     * @return the exit code of the process
     */
    public int getExitCode() {
        return exitCode;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        String className = this.getClass().getName();
        String message = getMessage();
        // Example: "com.torrotix.commons.util.processes.ProcessException: (2) copy failed". With
        // no message it ends at "(2)".
        String part = "(" + exitCode + ")";

        return className + ": " + part + (message == null ? "" : " " + message);
    }
}
