/*
 * Defines the control surface of a running workflow: starting, pausing, resuming and cancelling
 * it, and reading its status and result. It also registers listeners to be told when the workflow
 * completes, keeps a warning counter, and exposes the root execution context from which the
 * workflow's activity runs.
 */
package com.torrotix.air.workflow;

import java.util.UUID;

public interface Workflow {

    /**
     * Cancel the workflow.
     */
    public void cancel()
            throws Exception;

    public ExecutionResult getExecutionResult();

    public ExecutionStatus getExecutionStatus();

    public UUID getId();

    public UUID getTraceId();
    
    /**
     * Answers if the workflow has completed.
     */
    public boolean isCompleted();
    
    public boolean isPaused();

    /**
     * Pause the workflow.
     */
    public void pause()
            throws Exception;

    /**
     * Resume the workflow.
     */
    public void resume()
            throws Exception;

    /**
     * Start the workflow.
     */
    public void start()
            throws Exception;

    public void addWorkflowEventListener(WorkflowEventListener l);


    public void incrementWarningCount();
    public void incrementWarningCount(int value);
    public int getWarningCount();

    public ExecutionContext getRootExecutionContext();
}
