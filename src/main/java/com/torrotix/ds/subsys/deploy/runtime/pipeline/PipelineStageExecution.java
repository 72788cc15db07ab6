/*
 * One named stage of a pipeline run, holding an ordered list of blocks, each bound to one
 * environment. Stages come from PipelineExecution.createStage. Blocks are then added only with
 * createBlock, which builds each block with a back-link to this stage and appends it. The block
 * list is saved with its index column and cascades with orphan removal, so blocks are stored and
 * deleted through the stage.
 */
package com.torrotix.ds.subsys.deploy.runtime.pipeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * PipelineStageExecution
 * A Stage in a pipeline execution is a collection of process execution blocks
 */

@Cache(usage=CacheConcurrencyStrategy.NONE)
@Entity
@Table(name="rt_pipeline_stage")
public class PipelineStageExecution extends PipelineExecutionEntity {
    private static final long serialVersionUID = 1L;

    /**
     * The name of the stage
     */
    @NotNull @Column(name="name") @Length(min=1, max=255) private String name;
    /**
     * The pipeline execution this stage belongs to
     */
    @NotNull @ManyToOne @JoinColumn(name="pipeline_id") @Type(type = "uuid-char") private PipelineExecution pipeline;
    /**
     * The differing blocks of processes to execute on different environments as part of this stage
     */
    @OneToMany(mappedBy="stage", cascade=CascadeType.ALL, orphanRemoval=true) @OrderColumn(name="block_index") private List<PipelineBlockExecution> blocks;

    /**
     * Required by hibernate
     */
    protected PipelineStageExecution() { }

    /**
     * Create a new stage in this pipeline execution
     *
     * @param pipelineExecution the pipeline this stage is part of
     * @param name the name of the stage
     */
    public PipelineStageExecution(PipelineExecution pipelineExecution, String name) {
        super(42);
        pipeline = pipelineExecution;
        // The owning execution and the name are both required; a null for either throws
        // NullPointerException. The 1 to 255 length limit on the name is left to bean validation
        // and is not checked here.
        if (pipelineExecution == null) {
            throw new NullPointerException();
        }
        this.name = name;
        if (name == null) {
            throw new NullPointerException();
        }
        // Starts empty; only createBlock adds to it.
        blocks = new ArrayList<PipelineBlockExecution>();
    }

    /**
     * The name of the stage
     * @return the name of the stage
     */
    public String getName() {
        return name;
    }

    /**
     * The pipeline this stage is part of
     * @return the pipeline
     */
    public PipelineExecution getPipeline() {
        return pipeline;
    }

    /**
     * Create a block to execute the specified set of processes on the specified environmentRef
     *
     * @param environmentRef the environment these processes should run on
     * @return the block to add processes to
     */
    public PipelineBlockExecution createBlock(PipelineEnvironmentReference environmentRef) {
        // A null environmentRef is rejected by the block constructor with NullPointerException,
        // before anything is added to the list.
        PipelineBlockExecution result = new PipelineBlockExecution(this, environmentRef);

        // Blocks keep the order of createBlock calls, saved as index 0, 1, 2 and so on.
        blocks.add(result);
        return result;
    }

    public List<PipelineBlockExecution> getBlocks() {
        // Read-only view, so blocks cannot be added or removed except through createBlock. Later
        // additions still show in views already returned.
        return Collections.unmodifiableList(blocks);
    }
}
