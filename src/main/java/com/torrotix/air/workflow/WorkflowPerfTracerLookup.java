/*
 * Holds the process-wide WorkflowPerfTracer that workflow code reports save, load, start,
 * continue, complete and delete events to.
 */
package com.torrotix.air.workflow;

import com.torrotix.commons.util.Check;

import java.util.UUID;

/**
 * Supports injection of {@link WorkflowPerfTracer} implementations.
 *
 */
public class WorkflowPerfTracerLookup {

    /**
     * Volatile so that a tracer set on one thread is seen by the others. It starts as NoOp, so get
     * never returns null.
     */
    private static volatile  WorkflowPerfTracer instance = new NoOp();

    public static WorkflowPerfTracer get() {
        return instance;
    }

    public static void set(WorkflowPerfTracer tracer) {
        // Null is rejected before assignment, which keeps the never-null rule.
        Check.nonNull(tracer);
        instance = tracer;
    }

    /**
     * Default tracer whose callbacks all do nothing, so tracing has no effect until set installs a
     * real tracer.
     */
    private static class NoOp implements WorkflowPerfTracer {
        @Override
        public void willSaveWorkflow(UUID workflowId) {}
        @Override
        public void didSaveWorkflow(UUID workflowId) {}
        @Override
        public void didStartWorkflow(UUID workflowId) {}
        @Override
        public void willLoadWorkflow(UUID workflowId) {}
        @Override
        public void didLoadWorkflow(UUID workflowId) {}
        @Override
        public void willContinueWorkflow(UUID workflowId, UUID taskId) {}
        @Override
        public void didContinueWorkflow(UUID workflowId, UUID taskId) {}
        @Override
        public void willCompleteWorkflow(UUID workflowId) {}
        @Override
        public void didCompleteWorkflow(UUID workflowId) {}
        @Override
        public void willDeleteWorkflow(UUID workflowId) {}
        @Override
        public void didDeleteWorkflow(UUID workflowId) {}
    }

}
