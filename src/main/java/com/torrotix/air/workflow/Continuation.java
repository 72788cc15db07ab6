/*
 * Holds an immutable pair of workflow id and task id that names one point where a workflow can
 * resume, and converts it to and from a text form. toString writes "workflowId|taskId" and the
 * String constructor splits that text back, so the two must stay in step for round trips to work.
 */
package com.torrotix.air.workflow;

import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.UUIDUtil;

import java.io.Serializable;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * This object encapsulates a workflow id and a task id comprising an execution state in a workflow.
 * 
 */
public final class Continuation implements Serializable {
    
    private static final long serialVersionUID = 0L;
    
    private final UUID workflowId;
    private final UUID taskId;
    
    /**
     * Null-tolerant form of toString: a null continuation yields null instead of throwing.
     */
    public static String toString(Continuation c) {
        if (c == null) {
            return null;
        }
        else {
            return c.toString();
        }
    }
    
    /**
     * Creates a new continuation with the specified workflow and task ids.
     * 
     * @param workflowId Must be non-null.
     * @param taskId Must be non-null.
     */
    Continuation(UUID workflowId, UUID taskId) {
        Check.nonNull(workflowId, "workflowId");
        Check.nonNull(taskId, "taskId");
        
        this.workflowId = workflowId;
        this.taskId = taskId;
    }
    
    /**
     * Constructs a continuation from its string form.
     * 
     * @param continuation Must be non-null and of the form [UUID]|[UUID] where the UUIDs are the stringified forms of the workflow and task UUIDs.
     */
    public Continuation(String continuation) {
        // The bar is quoted because split takes a regex, where a bare "|" would match the empty
        // string at every position. Only the first two parts are read, so text after a second bar
        // is ignored; input without a bar gives a one-element array and parts[1] throws.
        String[] parts = continuation.split(Pattern.quote("|"));
        workflowId = UUIDUtil.fromString(parts[0]);
        taskId = UUIDUtil.fromString(parts[1]);
    }
    
    /**
     * @return This continuation's string form.
     */
    @Override
    public String toString() {
        // UUID text never contains "|", so the separator is unambiguous when the String
        // constructor splits it back.
        return workflowId + "|" + taskId;
    }
    
    /**
     * @return The id of the workflow to which this continuation belongs. Never null.
     */
    public UUID getWorkflowId() {
        return workflowId;
    }
    
    /**
     * @return The id of the task that this continuation points to. Never null.
     */
    public UUID getTaskId() {
        return taskId;
    }
    
}
