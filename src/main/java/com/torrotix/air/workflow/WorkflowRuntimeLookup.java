/*
 * Supplies the workflow runtime when it is needed rather than when the caller is built, since the
 * runtime starts after many of the services that use it.
 */
package com.torrotix.air.workflow;

@FunctionalInterface
public interface WorkflowRuntimeLookup {

    /**
     * @return the current workflow runtime, or null if none is running
     */
    WorkflowRuntime getWorkflowRuntime();
}
