/*
 * Top of a trace tree, holding the workflow's trace id, pause flag, warning count and root
 * ActivityTrace. fromWorkflow snapshots a live Workflow and has ActivityTrace copy the context
 * tree beneath it, passing itself so every node links back. TraceJSONReader fills the same fields
 * when loading. Status, result and lookups delegate to the root.
 */
package com.torrotix.air.workflow.trace;

import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.air.workflow.Workflow;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class WorkflowTrace {
    UUID id;
    ActivityTrace root;
    
    public static WorkflowTrace fromWorkflow(Workflow workflow) {
        WorkflowTrace result = new WorkflowTrace();
        
        result.id = workflow.getTraceId();
        result.paused = workflow.isPaused();
        result.warningCount = workflow.getWarningCount();
        // Passing result makes each node's getWorkflowTrace return this trace; the root gets no
        // parent.
        result.root = ActivityTrace.fromExecutionContext(workflow.getRootExecutionContext(), result, null);
        
        return result;
    }
    
    /**
     * These are set during construction, so they read false and 0 until fromWorkflow or the reader
     * assigns them.
     */
    boolean paused = false;
    int warningCount = 0;
    
    WorkflowTrace() {
        // prevent instantiation
    }
    
    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + getId();
    }
    
    public UUID getId() {
        return id;
    }

    public ActivityTrace getRoot() {
        return root;
    }

    /**
     * Returns the activity trace with the given trace id, or
     * <code>null</code>. 
     */
    public ActivityTrace getActivityTraceById(UUID activityTraceId) {
        // Unlike getStatus, the lookups require a root and throw NullPointerException without one.
        ActivityTrace result = root.getActivityTraceById(activityTraceId);
        return result;
    }
    
    /**
     * Returns the activity trace with the given name, or
     * <code>null</code>. 
     */
    public ActivityTrace getActivityTraceByName(String activityTraceName) {
        ActivityTrace result = root.getActivityTraceByName(activityTraceName);
        return result;
    }

    public ExecutionStatus getStatus() {
        ExecutionStatus result = null;

        // A trace without a root reports null for both status and result.
        if (root != null) {
            result = root.getStatus();
        }

        return result;
    }

    public ExecutionResult getResult() {
        ExecutionResult result = null;

        if (root != null) {
            result = root.getResult();
        }

        return result;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Returns the warning count of the workflow.
     */
    public int getWarningCount() {
        return warningCount;
    }

    /** Gather the warning messages of the direct children of the root activity trace. */
    public List<String> getChildWarningMessages() {
        List<String> warnings = new ArrayList<>();
        // Only the root's direct children are scanned. Deeper descendants and the root's own
        // message are not included, and children without a message are skipped.
        for (ActivityTrace child : getRoot().getChildren()) {
            String m = child.getWarningMessage();
            if (m != null) {
                warnings.add(m);
            }
        }
        return warnings;
    }
}
