/*
 * Stores one acquirer's request on a Lockable as a row of ds_lock, with whether it has been
 * granted, the continuations to resume and its creation time. Continuations are kept as their
 * string form and rebuilt on each read. The creation time orders waiting requests first come,
 * first served.
 */
package com.torrotix.ds.subsys.locking;

import com.torrotix.air.workflow.Continuation;
import com.torrotix.commons.util.Check;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "ds_lock")
public class LockRequest extends AbstractEntity<UUID> {
    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    @NotNull
    @Column(name = "acquirer")
    @Type(type = "uuid-char")
    private UUID acquirer;

    @NotNull
    @Column(name = "success_continuation")
    private String successContinuation;

    @NotNull
    @Column(name = "failure_continuation")
    private String failureContinuation;

    /**
     * Stored as Y or N. True means the request holds the lock; false means it is still waiting.
     */
    @NotNull
    @Column(name = "acquired")
    @Type(type = "yes_no")
    private boolean acquired;

    @NotNull
    @ManyToOne
    @JoinColumn(name="lockable")
    private Lockable lockable;

    /**
     * Milliseconds since the epoch. getUnacquiredLockRequestForLockName picks the smallest value
     * among waiting requests.
     */
    @NotNull
    @Column(name="date_created")
    private long dateCreated;

    /**
     * Used by Hibernate to load rows; it leaves every field unset.
     */
    protected LockRequest() {
        super();
    }

    /**
     * Rejects null arguments, assigns a fresh ID and records the current time. A new request
     * always starts unacquired because acquired defaults to false.
     */
    LockRequest(UUID acquirer, Continuation failureContinuation, Continuation successContinuation, Lockable lockable) {
        Check.nonNull(acquirer, "acquirer");
        Check.nonNull(failureContinuation, "failureContinuation");
        Check.nonNull(successContinuation, "successContinuation");
        Check.nonNull(lockable, "lockable");
        
        this.id = IDGenerator.createID();
        this.acquirer = acquirer;
        this.failureContinuation = failureContinuation.toString();
        this.successContinuation = successContinuation.toString();
        this.lockable = lockable;
        this.lockable.getClass();
        this.dateCreated = System.currentTimeMillis();
    }

    @Override
    public UUID getId() {
        return id;
    }

    public void setAcquirer(UUID acquirer) {
        Check.nonNull(acquirer, "acquirer");
        this.acquirer = acquirer;
    }

    public UUID getAcquirer() {
        return acquirer;
    }

    /**
     * Builds a new Continuation from the stored string on every call, so changes to the returned
     * object are not saved.
     */
    public Continuation getFailureContinuation() {
        return new Continuation(failureContinuation);
    }

    public void setFailureContinuation(Continuation failureContinuation) {
        Check.nonNull(failureContinuation, "failureContinuation");
        this.failureContinuation = failureContinuation.toString();
    }

    public Continuation getSuccessContinuation() {
        return new Continuation(successContinuation);
    }

    public void setSuccessContinuation(Continuation successContinuation) {
        Check.nonNull(successContinuation, "successContinuation");
        this.successContinuation = successContinuation.toString();
    }

    public boolean isAcquired() {
        return acquired;
    }

    public void setAcquired(boolean acquired) {
        this.acquired = acquired;
    }

    public Lockable getLockable() {
        return lockable;
    }

    public long getDateCreated() {
        return dateCreated;
    }
    
    /**
     * Package-private, so only code in this package can change a request's place in the waiting
     * order.
     */
    void setDateCreated(long dateCreated) {
        this.dateCreated = dateCreated;
    }
}
