/*
 * Holds the process-wide UDPerfTracer that instrumented code reaches through get(). It starts with
 * a do-nothing implementation, so tracing calls are harmless before a real tracer is installed.
 * set() can swap the tracer at any time; a caller that already fetched the previous one finishes
 * its call on that instance.
 */
package com.torrotix.ds.perftrace;

import com.torrotix.commons.util.Check;

import java.util.UUID;

public class UDPerfTracerLookup {

    /**
     * Declared volatile so that a tracer stored by set on one thread is seen by get on other
     * threads without locking. It is initialized eagerly, so get has a tracer to return from the
     * start.
     */
    private static volatile UDPerfTracer instance = new NoOp();

    public static UDPerfTracer get() {
        return instance;
    }

    public static void set(UDPerfTracer tracer) {
        // The argument goes through Check.nonNull before it replaces the current tracer.
        Check.nonNull(tracer);
        instance = tracer;
    }

    /**
     * Every callback has an empty body, so the default tracer costs only a method call and records
     * nothing.
     */
    private static class NoOp implements UDPerfTracer {
        @Override public void willCreateWorkflow(UUID parentRequestId) { }
        @Override public void willCreateDialogue(UUID parentWorkflowId, UUID dialogueId) { }
        @Override public void willSaveWorkflow(UUID workflowId) { }
        @Override public void didSaveWorkflow(UUID workflowId) { }
        @Override public void didCreateApplicationProcessRequest(UUID requestId) { }
        @Override public void didCreateComponentProcessRequest(UUID parentWorkflowId, UUID requestId) { }
        @Override public void didCreateWorkflow(UUID parentRequestId, UUID workflowId) { }
        @Override public void didStartWorkflow(UUID workflowId) { }
        @Override public void willLoadWorkflow(UUID workflowId) { }
        @Override public void didLoadWorkflow(UUID workflowId) { }
        @Override public void didContinueWorkflow(UUID workflowId, UUID taskId) { }
        @Override public void willContinueWorkflow(UUID workflowId, UUID taskId) { }
        @Override public void willContinueWorkflow(UUID dialogueId, UUID workflowId, UUID taskId) { }
        @Override public void didCreateDialogue(UUID dialogueId) { }
        public void willLoadDialogue(UUID dialogueId) { }
        public void didLoadDialogue(UUID dialogueId) { }
        public void willSaveDialogue(UUID dialogueId) { }
        public void didSaveDialogue(UUID dialogueId) { }
        public void willDeleteDialogue(UUID dialogueId) { }
        public void didDeleteDialogue(UUID dialogueId) { }
        public void willSendMessage(UUID dialogueId) { }
        public void didSendMessage(UUID dialogueId) { }
        public void didReceiveMessage(UUID dialogueId) { }
        @Override public void willCompleteWorkflow(UUID workflowId) { }
        @Override public void didCompleteWorkflow(UUID workflowId) { }
        @Override public void willDeleteWorkflow(UUID workflowId) { }
        @Override public void didDeleteWorkflow(UUID workflowId) { }
        public void didDiscardMessage(UUID dialogueId) { }
        public void didDispatchMessage(UUID dialogueId) { }
        public void willDispatchMessage(UUID dialogueId) { }
        public void didHandleMessage(UUID dialogueId) { }
        public void willHandleMessage(UUID dialogueId) { }
    }
}
