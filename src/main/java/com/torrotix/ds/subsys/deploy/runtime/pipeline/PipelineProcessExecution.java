/*
 * Records one application process run inside a block. It holds the owning block, a reference to
 * the process invoked and, once submitted, the deployment request created for it. Instances come
 * from PipelineBlockExecution.createProcess. The request link starts empty and is filled later by
 * setRequest, so readers must allow for null.
 */
package com.torrotix.ds.subsys.deploy.runtime.pipeline;

import com.torrotix.ds.subsys.deploy.runtime.DeploymentRequest;

import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * PipelineProcessExecution
 * A process execution represents running a specific process as part of a pipeline.
 */

@Cache(usage=CacheConcurrencyStrategy.NONE)
@Entity
@Table(name="rt_pipeline_process")
public class PipelineProcessExecution extends PipelineExecutionEntity {
    private static final long serialVersionUID = 1L;

    /**
     * The block of processes this process is part of
     */
    @NotNull @ManyToOne @JoinColumn(name="block_id") private PipelineBlockExecution block;
    /**
     * The deployment request for this process
     */
    @OneToOne(fetch=FetchType.LAZY) @JoinColumn(name="request_id") private DeploymentRequest request;
    /**
     * The process being invoked
     */
    @NotNull @ManyToOne @JoinColumn(name="proc_ref_id") private PipelineProcessReference process;

    /**
     * Required by hibernate
     */
    protected PipelineProcessExecution() { }

    /**
     * Create a new process execution
     *
     * @param block the block this process execution is part of
     * @param process the process reference for the process being invoked
     */
    public PipelineProcessExecution(PipelineBlockExecution block, PipelineProcessReference process) {
        super(42);
        this.block = block;
        // Both block and process are required. Each is assigned and then checked, and a null
        // either way throws NullPointerException.
        if (block == null) {
            throw new NullPointerException();
        }
        this.process = process;
        if (process == null) {
            throw new NullPointerException();
        }
    }

    /**
     * Get the process reference invoked
     *
     * @return the process reference invoked
     */
    public PipelineProcessReference getProcess() {
        return process;
    }

    /**
     * Set the deployment that was requested for this run.
     * @param request the deployment request made during pipeline execution
     */
    public void setRequest(DeploymentRequest request) {
        // Overwrites any earlier request. Passing null clears the link, after which getRequestId
        // and getRequest return null.
        this.request = request;
    }

    /**
     * The id of the deployment request submitted for this process
     * This does not need a db lookup
     * @return the deployment request id
     */
    public UUID getRequestId() {
        // Null until setRequest has been called with a non-null request.
        if (request != null) {
            return request.getId();
        }
        else {
            return null;
        }
    }

    /**
     * Get the deployment request submitted for this process
     * @return the request
     */
    public DeploymentRequest getRequest() {
        return request;
    }

    /**
     * The owning block, set once in the constructor and mapped from block_id when loaded.
     */
    public PipelineBlockExecution getBlock() {
        return block;
    }
}
