/*
 * An unchecked RuntimeException that carries only a message, so callers need not declare it.
 */
package com.torrotix.air.workflow.trace;

/**
 * An exception for a workflow trace in an invalid format.
 */
public class WorkflowTraceFormatException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    
    public WorkflowTraceFormatException(String message) {
        super(message);
    }
}
