/*
 * Persistent stage of a pipeline: a name plus an ordered list of at most 30 blocks, and
 * PipelineFactory.createBlock keeps each block's environment name distinct within the stage. The
 * stage points back to its pipeline, and the pipeline maps its stage list through that field.
 * Pipeline.removeStage clears the back-reference through setPipeline(null), after which orphan
 * removal deletes the stage.
 */
package com.torrotix.ds.subsys.deploy.config.pipeline;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.persistence.IDGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

/**
 * A set of PipelineBlocks, one for each Environment.
 * 
 */
@Cache(usage=CacheConcurrencyStrategy.NONE)
@Entity
@Table(name = "ds_pipeline_stage")
public class PipelineStage {

    @Id
    @Column(name = "id")
    @Type(type="uuid-char")
    private UUID id;

    @NotNull
    @Type(type="uuid-char")
    @ManyToOne
    @JoinColumn(name = "pipeline_id")
    private Pipeline pipeline;

    /**
     * Mapped by PipelineBlock.stage; block order persists in block_index, and blocks dropped from
     * the list are deleted as orphans.
     */
    @OneToMany(mappedBy = "stage", orphanRemoval = true)
    @OrderColumn(name = "block_index")
    private List<PipelineBlock> blocks;

    @NotNull
    @Column(name = "name")
    @Type(type="com.torrotix.ds.persistence.types.PipelineNameType")
    private PipelineName name;


    // ---------------------------- Constructors ---------------------------- //
    /**
     * Constructor for Hibernate.
     */
    protected PipelineStage() {
        super();
    }

    /**
     * Constructor.
     * 
     */
    public PipelineStage(Pipeline pipeline, String name) {
        // A null pipeline raises NullPointerException after assignment; the name is wrapped in a
        // PipelineName, so whatever that type does with a null or disallowed name applies here.
        super();
        this.id = IDGenerator.createID();
        this.blocks = new ArrayList<PipelineBlock>();
        this.pipeline = pipeline;
        if (pipeline == null) {
            throw new NullPointerException();
        }

        this.name = new PipelineName(name);
    }

    /**
     * Get the id.
     * @return the id
     */
    public UUID getId() {
        return id;
    }

    public String getName() {
        return name.getName();
    }

    public List<PipelineBlock> getBlocks() {
        return blocks;
    }

    public Pipeline getPipeline() {
        return pipeline;
    }

    /**
     * Changes only this side of the link; callers must also update the pipeline's stage list, as
     * Pipeline.removeStage does.
     */
    public void setPipeline(Pipeline pipeline) {
        this.pipeline = pipeline;
    }

    public void addBlock(PipelineBlock block) {
        // With 30 blocks already present, 30 > 29 and the add fails; with 29 present, the
        // thirtieth block is allowed.
        if (blocks.size() > 29) {
            throw new TranslatableException("Pipeline Stages may not contain more than 30 blocks");
        }
        blocks.add(block);
    }
}
