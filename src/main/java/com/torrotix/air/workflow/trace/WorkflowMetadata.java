/*
 * JPA entity that keeps one summary row per workflow trace, keyed by the trace id. The row holds
 * result, status, start, end, duration, the pause flag and the warning count. A new row starts
 * with only the id and paused set to false. updateData later copies values from the workflow's
 * root execution context, and updateMetadataForceCancelWorkflow marks the row canceled and closed
 * without needing a workflow. The setters are private, so these two methods are the only ways
 * shown to change state after construction.
 */
package com.torrotix.air.workflow.trace;

import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.air.workflow.Workflow;
import com.torrotix.air.workflow.WorkflowImpl;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

@Entity
@Table(name = "wf_workflow_metadata")
@Cache(usage = CacheConcurrencyStrategy.NONE)
public class WorkflowMetadata implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Hibernate's uuid-char type stores the id as a character string.
     */
    @Id
    @Column(name = "workflow_trace_id")
    @Type(type = "uuid-char")
    private UUID workflowTraceId;

    @Column(name = "result")
    @Enumerated(EnumType.STRING)
    private ExecutionResult result;

    @Column(name = "status")
    @Enumerated(EnumType.STRING)
    private ExecutionStatus status;

    /**
     * These are boxed Longs so they can stay null until known: the start and end times until the
     * workflow runs and finishes, and the duration until both are set.
     */
    @Column(name = "start_time")
    @Type(type = "long")
    private Long startTime;

    @Column(name = "end_time")
    @Type(type = "long")
    private Long endTime;

    @Column(name = "duration_time")
    @Type(type = "long")
    private Long duration;

    /**
     * Hibernate's yes_no type stores the flag as a Y or N character.
     */
    @NotNull
    @Column(name = "paused")
    @Type(type = "yes_no")
    private boolean paused;

    @NotNull
    @Column(name = "warning_count")
    @Type(type = "int")
    private int warningCount;

    /**
     * No-argument constructor used by JPA when it loads rows.
     */
    protected WorkflowMetadata() {
    }

    public WorkflowMetadata(Workflow workflow) {
        this.workflowTraceId = workflow.getTraceId();
        this.paused = false;
    }

    public UUID getWorkflowTraceId() {
        return workflowTraceId;
    }

    public ExecutionResult getResult() {
        return result;
    }

    private void setResult(ExecutionResult result) {
        this.result = result;
    }

    public ExecutionStatus getStatus() {
        return status;
    }

    private void setStatus(final ExecutionStatus status) {
        this.status = status;
    }

    public Long getStartTime() {
        return startTime;
    }

    private void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    private void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public Long getDuration() {
        return duration;
    }

    private void setDuration(long duration) {
        this.duration = duration;
    }

    public boolean isPaused() {
        return paused;
    }

    private void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void updateData(WorkflowImpl workflow) {
        ExecutionContext root = workflow.getRootExecutionContext();

        setResult(root.getExecutionResult());

        setStatus(root.getExecutionStatus());

        // Each time is copied only when present, so a null from the context never clears a value
        // already stored.
        if (root.getStartedOn() != null) {
            setStartTime(root.getStartedOn());
        }

        if (root.getEndedOn() != null) {
            setEndTime(root.getEndedOn());
        }

        // Duration is computed from the fields just set. Example: started at 2000 and ended at
        // 9000 gives 7000. If either time is null in the context, the previous duration stays.
        if (root.getStartedOn() != null && root.getEndedOn() != null) {
            setDuration(endTime - startTime);
        }

        setPaused(workflow.isPaused());
        setWarningCount(workflow.getWarningCount());
    }

    public void updateMetadataForceCancelWorkflow() {
        setResult(ExecutionResult.CANCELED);
        setStatus(ExecutionStatus.CLOSED);
        // The end time becomes the moment of cancellation and overwrites any earlier end. Example:
        // started at 5000 and canceled at 8000 gives a duration of 3000.
        setEndTime(System.currentTimeMillis());
        // a workflow canceled before it started has no start time
        if (startTime != null) {
            setDuration(endTime - startTime);
        }
    }

    public int getWarningCount() {
        return warningCount;
    }

    private void setWarningCount(int warningCount) {
        this.warningCount = warningCount;
    }
}
