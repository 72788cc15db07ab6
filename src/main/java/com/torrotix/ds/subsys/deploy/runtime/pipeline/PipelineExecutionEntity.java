/*
 * Mapped base of the recorded parts of a pipeline run (the run, its stages, blocks and
 * processes): a generated id, a status, an outcome once complete, and start and end times in epoch
 * milliseconds (0 until set). A new part is NOT_STARTED with no outcome. The status sets complete,
 * incomplete and cancelable group the statuses for the pipeline state machine and for queries.
 */
package com.torrotix.ds.subsys.deploy.runtime.pipeline;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

@MappedSuperclass
public abstract class PipelineExecutionEntity extends AbstractEntity<UUID> {
    private static final long serialVersionUID = 1L;

    public enum Status {
        /** created, not started yet */
        NOT_STARTED,
        /** asked to start, waiting for its work to be submitted */
        STARTING,
        RUNNING,
        /** asked to cancel, waiting for its running parts to stop */
        CANCELING,
        CANCELED,
        COMPLETED;

        /** statuses after which nothing more happens */
        public static final Set<Status> complete =
            Collections.unmodifiableSet(EnumSet.of(COMPLETED, CANCELED));

        /** statuses of parts that have not finished */
        public static final Set<Status> incomplete =
            Collections.unmodifiableSet(EnumSet.of(NOT_STARTED, STARTING, RUNNING, CANCELING));

        /** statuses from which a part can be canceled */
        public static final Set<Status> cancelable =
            Collections.unmodifiableSet(EnumSet.of(NOT_STARTED, STARTING, RUNNING));
    }

    public enum Outcome {
        SUCCESS,
        FAILED
    }

    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    private UUID id;

    @NotNull
    @Enumerated(EnumType.STRING)
    @Column(name="status")
    private Status status;

    @Enumerated(EnumType.STRING)
    @Column(name="outcome")
    private Outcome outcome;

    /**
     * 0 until the part starts.
     */
    @Column(name="start_time")
    private long startTime;

    /**
     * 0 until the part ends, so a run still under way has end time 0.
     */
    @Column(name="end_time")
    private long endTime;

    /**
     * For Hibernate.
     */
    protected PipelineExecutionEntity() {
    }

    /**
     * A new part with a fresh id, NOT_STARTED. The argument only tells this constructor apart from the
     * one Hibernate uses; its value is not used.
     */
    protected PipelineExecutionEntity(int marker) {
        this.id = IDGenerator.createID();
        this.status = Status.NOT_STARTED;
    }

    @Override
    public UUID getId() {
        return id;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * @return the outcome, or null until the part has completed
     */
    public Outcome getOutcome() {
        return outcome;
    }

    public void setOutcome(Outcome outcome) {
        this.outcome = outcome;
    }

    public boolean isComplete() {
        return status != null && Status.complete.contains(status);
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + id + "[" + status + (outcome == null ? "" : "/" + outcome) + "]";
    }
}
