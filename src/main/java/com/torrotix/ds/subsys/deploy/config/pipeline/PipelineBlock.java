/*
 * Persistent block inside a pipeline stage that is tied to one environment by name and holds an
 * ordered list of up to 30 processes. It keeps a reference to its owning stage, and the stage maps
 * its block list through that field. Only the environment's name is stored, captured at
 * construction, not the environment itself. PipelineFactory.createBlock first checks that the
 * stage has no block with the same environment name, then builds, saves and appends the block.
 */
package com.torrotix.ds.subsys.deploy.config.pipeline;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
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
 * A set of Processes for a single Environment.
 * 
 */
@Cache(usage=CacheConcurrencyStrategy.NONE)
@Entity
@Table(name = "ds_pipeline_block")
public class PipelineBlock {

    @Id
    @Column(name = "id")
    @Type(type="uuid-char")
    private UUID id;

    @NotNull
    @ManyToOne
    @JoinColumn(name = "stage_id")
    private PipelineStage stage;

    /**
     * Mapped by PipelineProcess.block; list order is persisted in process_index, and processes
     * dropped from the list are deleted as orphans.
     */
    @OneToMany(mappedBy = "block", orphanRemoval = true)
    @OrderColumn(name = "process_index")
    private List<PipelineProcess> processes;

    @NotNull
    @Column(name = "environment_name")
    @Type(type="com.torrotix.ds.persistence.types.PipelineBlockNameType")
    private PipelineBlockName environmentName;

    // ---------------------------- Constructors ---------------------------- //
    /**
     * Constructor for Hibernate.
     */
    protected PipelineBlock() {
        super();
    }

    /**
     * Constructor.
     * 
     */
    public PipelineBlock(PipelineStage stage, Environment environment) {
        // A null stage raises NullPointerException after the field is set; a null environment
        // raises it from environment.getName().
        super();
        this.id = IDGenerator.createID();
        this.processes = new ArrayList<PipelineProcess>();
        this.stage = stage;
        if (stage == null) {
            throw new NullPointerException();
        }
        environmentName = new PipelineBlockName(environment.getName());
    }

    public String getEnvironmentName() {
        return environmentName.getName();
    }

    public List<PipelineProcess> getProcesses() {
        return processes;
    }

    public PipelineStage getStage() {
        return stage;
    }

    public void addProcess(PipelineProcess process) {
        // Capacity check: 29 existing processes allow one more, while 30 existing processes cause
        // the exception, so a block never exceeds 30 processes.
        if (processes.size() > 29) {
            throw new TranslatableException("Pipeline Blocks may not contain more than 30 processes");
        }

        processes.add(process);
    }
}
