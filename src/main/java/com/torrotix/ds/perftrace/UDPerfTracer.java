/*
 * Callbacks that mark the life of deployment requests, workflows and dialogues, so their timing
 * can be traced. It joins the workflow engine's and the dialogue layer's tracer interfaces, so one
 * implementation can be installed in all three lookups.
 */
package com.torrotix.ds.perftrace;

import com.torrotix.air.devilfish.DevilfishPerfTracer;
import com.torrotix.air.workflow.WorkflowPerfTracer;

import java.util.UUID;

public interface UDPerfTracer extends WorkflowPerfTracer, DevilfishPerfTracer {

    void didCreateApplicationProcessRequest(UUID requestId);

    void didCreateComponentProcessRequest(UUID parentWorkflowId, UUID requestId);

    void willCreateWorkflow(UUID parentRequestId);

    void didCreateWorkflow(UUID parentRequestId, UUID workflowId);

    void didStartWorkflow(UUID workflowId);

    void willLoadWorkflow(UUID workflowId);

    void didLoadWorkflow(UUID workflowId);

    void willSaveWorkflow(UUID workflowId);

    void didSaveWorkflow(UUID workflowId);

    void willContinueWorkflow(UUID workflowId, UUID taskId);

    void willContinueWorkflow(UUID dialogueId, UUID workflowId, UUID taskId);

    void didContinueWorkflow(UUID workflowId, UUID taskId);

    void willCompleteWorkflow(UUID workflowId);

    void didCompleteWorkflow(UUID workflowId);

    void willDeleteWorkflow(UUID workflowId);

    void didDeleteWorkflow(UUID workflowId);

    void willCreateDialogue(UUID parentWorkflowId, UUID dialogueId);

    @Override
    void didCreateDialogue(UUID dialogueId);
}
