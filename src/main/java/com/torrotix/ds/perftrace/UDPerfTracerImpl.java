/*
 * Writes workflow, dialogue, message and process-request lifecycle events as trace lines to the
 * "workflow-perf-trace" log4j logger. Each public method first checks isTraceEnabled, so nothing
 * is formatted unless that logger is at trace level. It then passes a fixed object name, a will-
 * or did- verb and alternating key/value arguments to the shared private log method. Every line
 * starts with a millisecond timestamp, so subtracting the timestamps of a matching will/did pair
 * gives the time between them. The class keeps no state besides the static logger.
 */
package com.torrotix.ds.perftrace;

import java.util.UUID;

import org.apache.log4j.Logger;

public class UDPerfTracerImpl implements UDPerfTracer {

    /**
     * The logger is named by category rather than by class, so its level is set through that name
     * in the log4j configuration.
     */
    private static final Logger log = Logger.getLogger("workflow-perf-trace");

    @Override
    public void willCreateDialogue(UUID parentWorkflowId, UUID dialogueId) {
        // The guard skips building the message string entirely when trace is off. Every method
        // below repeats it for the same reason.
        if(log.isTraceEnabled())
            log("dialogue", "will-create", "parentWorkflowId", parentWorkflowId, "dialogueId", dialogueId);
    }

    @Override
    public void didStartWorkflow(UUID workflowId) {
        if(log.isTraceEnabled())
            log("workflow", "did-start", "workflowId", workflowId);
    }

    @Override
    public void willLoadWorkflow(UUID workflowId) {
        if(log.isTraceEnabled())
            log("workflow", "will-load", "workflowId", workflowId);
    }

    @Override
    public void didLoadWorkflow(UUID workflowId) {
        if(log.isTraceEnabled())
            log("workflow", "did-load", "workflowId", workflowId);
    }

    @Override
    public void didContinueWorkflow(UUID workflowId, UUID taskId) {
        if(log.isTraceEnabled())
            log("workflow", "did-continue", "workflowId", workflowId, "taskId", taskId);
    }

    @Override
    public void willSaveWorkflow(UUID workflowId) {
        if(log.isTraceEnabled())
            log("workflow", "will-save", "workflowId", workflowId);
    }

    @Override
    public void didSaveWorkflow(UUID workflowId) {
        if(log.isTraceEnabled())
            log("workflow", "did-save", "workflowId", workflowId);
    }

    public void willLoadDialogue(UUID dialogueId) {
        if(log.isTraceEnabled())
            log("dialogue", "will-load", "dialogueId", dialogueId);
    }

    public void didLoadDialogue(UUID dialogueId) {
        if(log.isTraceEnabled())
            log("dialogue", "did-load", "dialogueId", dialogueId);
    }

    public void willSaveDialogue(UUID dialogueId) {
        if(log.isTraceEnabled())
            log("dialogue", "will-save", "dialogueId", dialogueId);
    }

    public void didSaveDialogue(UUID dialogueId) {
        if(log.isTraceEnabled())
            log("dialogue", "did-save", "dialogueId", dialogueId);
    }

    public void willDeleteDialogue(UUID dialogueId) {
        if(log.isTraceEnabled())
            log("dialogue", "will-delete", "dialogueId", dialogueId);
    }

    public void didDeleteDialogue(UUID dialogueId) {
        if(log.isTraceEnabled())
            log("dialogue", "did-delete", "dialogueId", dialogueId);
    }

    public void willSendMessage(UUID dialogueId) {
        if(log.isTraceEnabled())
            log("message", "will-send", "dialogueId", dialogueId);
    }

    public void didSendMessage(UUID dialogueId) {
        if(log.isTraceEnabled())
            log("message", "did-send", "dialogueId", dialogueId);
    }

    public void didReceiveMessage(UUID dialogueId) {
        if(log.isTraceEnabled())
            log("message", "did-receive", "dialogueId", dialogueId);
    }

    @Override
    public void didCreateApplicationProcessRequest(UUID requestId) {
        if(log.isTraceEnabled())
            log("application-process-request", "did-create", "requestId", requestId);
    }

    @Override
    public void didCreateComponentProcessRequest(UUID parentWorkflowId, UUID requestId) {
        if(log.isTraceEnabled())
            log("component-process-request", "did-create", "parentWorkflowId", parentWorkflowId, "requestId", requestId);
    }

    @Override
    public void didCreateDialogue(UUID dialogueId) {
        if(log.isTraceEnabled())
            log("dialogue", "did-create", "dialogueId", dialogueId);
    }

    @Override
    public void willContinueWorkflow(UUID workflowId, UUID taskId) {
        if(log.isTraceEnabled())
            log("workflow", "will-continue", "workflowId", workflowId, "taskId", taskId);
    }

    /**
     * This overload logs the same event name as the two-argument one, with a dialogueId pair
     * written first, so both shapes appear under "workflow will-continue".
     */
    @Override
    public void willContinueWorkflow(UUID dialogueId, UUID workflowId, UUID taskId) {
        if(log.isTraceEnabled())
            log("workflow", "will-continue", "dialogueId", dialogueId, "workflowId", workflowId, "taskId", taskId);
    }

    @Override
    public void didCreateWorkflow(UUID parentRequestId, UUID workflowId) {
        if(log.isTraceEnabled())
            log("workflow", "did-create", "parentRequestId", parentRequestId, "workflowId", workflowId);
    }

    @Override
    public void didCompleteWorkflow(UUID workflowId) {
        if(log.isTraceEnabled())
            log("workflow", "did-complete", "workflowId", workflowId);
    }

    @Override
    public void didDeleteWorkflow(UUID workflowId) {
        if(log.isTraceEnabled())
            log("workflow", "did-delete", "workflowId", workflowId);
    }

    @Override
    public void willCompleteWorkflow(UUID workflowId) {
        if(log.isTraceEnabled())
            log("workflow", "will-complete", "workflowId", workflowId);
    }

    @Override
    public void willDeleteWorkflow(UUID workflowId) {
        if(log.isTraceEnabled())
            log("workflow", "will-delete", "workflowId", workflowId);
    }

    @Override
    public void willCreateWorkflow(UUID parentRequestId) {
        if(log.isTraceEnabled())
            log("workflow", "will-create", "parentRequestId", parentRequestId);
    }

    public void didDiscardMessage(UUID dialogueId) {
        if(log.isTraceEnabled())
            log("message", "did-discard", "dialogueId", dialogueId);
    }

    public void didDispatchMessage(UUID dialogueId) {
        if(log.isTraceEnabled())
            log("message", "did-dispatch", "dialogueId", dialogueId);
    }

    public void willDispatchMessage(UUID dialogueId) {
        if(log.isTraceEnabled())
            log("message", "will-dispatch", "dialogueId", dialogueId);
    }

    public void didHandleMessage(UUID dialogueId) {
        if(log.isTraceEnabled())
            log("message", "did-handle", "dialogueId", dialogueId);
    }

    public void willHandleMessage(UUID dialogueId) {
        if(log.isTraceEnabled())
            log("message", "will-handle", "dialogueId", dialogueId);
    }

    /**
     * Log as <code>&lt;ms>&nbsp;&lt;object>&nbsp;&lt;verb>[:&nbsp;&lt;key>=&lt;value>&nbsp;...]</code>
     * @param object Thing doing the trace verb on.
     * @param verb Action performed on the object.
     * @param keyVals Key-value pairs to write. Must be an even amount.
     * @see Logger#trace(Object)
     */
    private void log(String object, String verb, Object... keyVals) {
        // The timestamp is taken before validation or string building, so it marks the moment log
        // was called, in milliseconds since the epoch.
        String timestamp = String.valueOf(System.currentTimeMillis());
        // keyVals must alternate key and value. An odd count throws IllegalArgumentException with
        // no message, because the pairing loop below reads keyValStrings[i + 1].
        if ((keyVals.length & 1) != 0) {
            throw new IllegalArgumentException();
        }

        //-- Compute exact length of resulting string.

        int len = object.length() + verb.length() + 1;
        // len starts as the object and verb lengths plus 1 for the space between them. The colon
        // adds one more only when pairs follow.
        if (keyVals.length > 0) {
            len++; //for the colon
        }

        String[] keyValStrings = new String[keyVals.length];
        // Each argument is converted once and cached, so toString runs a single time per argument,
        // and a null becomes "null". The extra 1 covers the space before a key or the '=' before a
        // value.
        for (int i = 0; i < keyVals.length; i++) {
            Object keyVal = keyVals[i];
            String keyValString = String.valueOf(keyVal);
            keyValStrings[i] = keyValString;
            len += keyValString.length() + 1;
        }

        // Worked sum for "workflow did-start" with a 36-character UUID and a 13-digit timestamp:
        // 8+9+1, plus 1 for the colon, plus 11 for workflowId and its space, plus 37 for the UUID
        // and its '=', plus 14 for the timestamp and its space, giving 81. That equals the built
        // length, so the builder never has to grow.
        len += timestamp.length() + 1;

        //-- Build message and log as trace.

        StringBuilder sb = new StringBuilder(len);
        // Produces, for example, "<ms> workflow did-start: workflowId=<uuid>". With no pairs the
        // line ends at the verb, with no colon.
        sb.append(timestamp);
        sb.append(' ');
        sb.append(object);
        sb.append(' ');
        sb.append(verb);
        if (keyValStrings.length > 0) {
            sb.append(':');
            // Steps by two, writing each pair as a space, the key, '=' and the value.
            for (int i = 0; i < keyValStrings.length; i += 2) {
                sb.append(' ');
                sb.append(keyValStrings[i]);
                sb.append('=');
                sb.append(keyValStrings[i + 1]);
            }
        }
        log.trace(sb.toString());
    }
}
