/*
 * Receives timing events of the workflow engine: saving, loading, starting, continuing,
 * completing and deleting workflows. Implementations measure or log; they must be cheap and must
 * not throw.
 */
package com.torrotix.air.workflow;

import java.util.UUID;

public interface WorkflowPerfTracer {

    void willSaveWorkflow(UUID workflowId);

    void didSaveWorkflow(UUID workflowId);

    void didStartWorkflow(UUID workflowId);

    void willLoadWorkflow(UUID workflowId);

    void didLoadWorkflow(UUID workflowId);

    void willContinueWorkflow(UUID workflowId, UUID taskId);

    void didContinueWorkflow(UUID workflowId, UUID taskId);

    void willCompleteWorkflow(UUID workflowId);

    void didCompleteWorkflow(UUID workflowId);

    void willDeleteWorkflow(UUID workflowId);

    void didDeleteWorkflow(UUID workflowId);
}
