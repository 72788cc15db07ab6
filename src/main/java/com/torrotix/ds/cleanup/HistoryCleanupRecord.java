/*
 * Hibernate entity for one cleanup pass: how many requests it set out to delete, how many it has
 * deleted so far, and its start and finish times in epoch milliseconds. The public constructor
 * fills in the id and start time; deploymentsDeleted and the finish time are set later through the
 * setters.
 */
package com.torrotix.ds.cleanup;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "ds_history_cleanup_record")
public class HistoryCleanupRecord extends AbstractEntity<UUID> {
    
    private static final long serialVersionUID = 1001L;

    @Id
    @Column(name="id")
    @Type(type = "uuid-char")
    private UUID id;

    @NotNull
    @Column(name="total_deployments_for_cleanup")
    private int totalDeploymentsForCleanup;
    
    @NotNull
    @Column(name="deployments_deleted")
    private int deploymentsDeleted;

    @NotNull
    @Column(name="date_cleanup_started")
    private long dateCleanupStarted;

    /**
     * Nullable, unlike the other columns: it stays null until the pass is marked finished.
     */
    @Column(name="date_cleanup_finished")
    private Long dateCleanupFinished;
    
    
    /**
     * No-argument constructor that Hibernate needs to load rows; it leaves the id and all counts
     * unset.
     */
    protected HistoryCleanupRecord() {
    }
    
    public HistoryCleanupRecord(int totalDeploymentsForCleanup) {
        this.id = IDGenerator.createID();
        dateCleanupStarted = System.currentTimeMillis();
        this.totalDeploymentsForCleanup = totalDeploymentsForCleanup;
    }

    @Override
    public UUID getId() {
        return id;
    }

    /**
     * Returns the primitive field boxed, so the result is never null.
     */
    public Integer getTotalDeploymentsForCleanup() {
        return totalDeploymentsForCleanup;
    }

    public int getDeploymentsDeleted() {
        return deploymentsDeleted;
    }
    
    public void setDeploymentsDeleted(int deploymentsDeleted) {
        this.deploymentsDeleted = deploymentsDeleted;
    }
    
    public long getDateCleanupStarted() {
        return dateCleanupStarted;
    }

    public Long getdateCleanupFinished() {
        return dateCleanupFinished;
    }
    public void setCleanupFinished(Long dateCleanupFinished) {
        this.dateCleanupFinished = dateCleanupFinished;
    }
}
