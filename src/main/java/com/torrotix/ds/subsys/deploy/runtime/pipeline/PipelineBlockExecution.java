/*
 * Holds one environment's share of a stage in a pipeline run. It keeps a fixed environment
 * reference and an ordered list of process executions that all target that environment. A block
 * comes from its owning stage and is then filled by calling createProcess once per process. Each
 * call builds the child with a back-reference to this block and appends it, so list order is
 * creation order. The process list is saved with its index column and cascades with orphan
 * removal, so children are stored and deleted through the block.
 */
package com.torrotix.ds.subsys.deploy.runtime.pipeline;

import com.torrotix.ds.persistence.RootAware;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * PipelineBlockExecution
 * A block in a pipeline execution is the set of processes that will be run as part of a specific stage
 * Blocks are made up of processes that are all executed on an environment.
 */

@Cache(usage=CacheConcurrencyStrategy.NONE)
@Entity
@Table(name="rt_pipeline_block")
public class PipelineBlockExecution extends PipelineExecutionEntity implements RootAware<PipelineStageExecution> {
    private static final long serialVersionUID = 1L;

    /**
     * The stage this block belongs to
     */
    @NotNull @ManyToOne @JoinColumn(name="stage_id") private PipelineStageExecution stage;
    /**
     * The processes to execute
     */
    @OneToMany(mappedBy="block", cascade=CascadeType.ALL, orphanRemoval=true)
    @OrderColumn(name="process_index") private List<PipelineProcessExecution> processes;
    /**
     * The environment to execute the processes on
     */
    @NotNull @ManyToOne @JoinColumn(name="env_ref_id") private PipelineEnvironmentReference environment;

    /**
     * Required by hibernate
     */
    protected PipelineBlockExecution() { }

    /**
     * Create a new block in the given stage
     *
     * @param stage the stage this block belongs to
     * @param environment the environment to execute on
     */
    public PipelineBlockExecution(PipelineStageExecution stage, PipelineEnvironmentReference environment) {
        super(42);
        this.stage = stage;
        // Both arguments are required. Each is assigned and then checked, so a null stage or
        // environment throws NullPointerException and the half-built object is never returned.
        if (stage == null) {
            throw new NullPointerException();
        }
        this.environment = environment;
        if (environment == null) {
            throw new NullPointerException();
        }
        // The list starts empty and only createProcess adds to it, which keeps every child's
        // back-reference pointing at this block.
        processes = new ArrayList<PipelineProcessExecution>();
    }

    /**
     * The stage this block belongs to
     * @return the stage parent
     */
    public PipelineStageExecution getStage() {
        return stage;
    }

    /**
     * Create a new process in this block
     *
     * @param proc the process to execute
     * @return a pipeline process execution
     */
    public PipelineProcessExecution createProcess(PipelineProcessReference proc) {
        // A null proc is rejected by the process constructor with NullPointerException, before
        // anything is appended.
        PipelineProcessExecution result = new PipelineProcessExecution(this, proc);

        // Appending to the mapped list gives the process its saved position: the first call is
        // stored at index 0, the second at 1, and so on.
        processes.add(result);
        return result;
    }

    /**
     * The environment to execution this block on
     * @return the environment reference used when invoking the processes on this block in the pipeline
     */
    public PipelineEnvironmentReference getEnvironment() {
        return environment;
    }

    /**
     * The processes to execute on the given environment in this block
     * @return a list of processes
     */
    public List<PipelineProcessExecution> getProcesses() {
        // Returns a read-only view, so callers cannot add or remove processes directly. Later
        // createProcess calls still show up in a view already handed out.
        return Collections.unmodifiableList(processes);
    }

    /* (non-Javadoc)
     * @see com.torrotix.ds.persistence.RootAware#getRootEntity()
     */
    @Override
    public PipelineStageExecution getRootEntity() {
        // The owning stage is reported as the root entity, the same object getStage returns.
        return stage;
    }
}
