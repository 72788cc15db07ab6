/*
 * Persistent entry that names one application process inside a pipeline block. It links to its
 * block, which maps the ordered process list through that field. The process is recorded by name
 * only, and the entry holds no reference to the ApplicationProcess itself.
 * PipelineFactory.createProcess builds, saves and appends an entry only after checking that the
 * block has none with the same name.
 */
package com.torrotix.ds.subsys.deploy.config.pipeline;

import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.persistence.IDGenerator;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

/**
 * A single Process entry in a PipelineBlock.
 * 
 */
@Cache(usage=CacheConcurrencyStrategy.NONE)
@Entity
@Table(name = "ds_pipeline_process")
public class PipelineProcess {

    @Id
    @Column(name = "id")
    @Type(type="uuid-char")
    private UUID id;

    @NotNull
    @ManyToOne
    @JoinColumn(name = "block_id")
    private PipelineBlock block;

    /**
     * Stored as a PipelineName holding the name the process had when the entry was built; later
     * renames of the process are not seen here.
     */
    @NotNull
    @Column(name = "process_name")
    @Type(type="com.torrotix.ds.persistence.types.PipelineNameType")
    private PipelineName processName;

    // ---------------------------- Constructors ---------------------------- //
    /**
     * Constructor for Hibernate.
     */
    protected PipelineProcess() {
        super();
    }

    /**
     * Constructor.
     * 
     */
    public PipelineProcess(PipelineBlock block, ApplicationProcess process) {
        // A null block raises NullPointerException after the field is set; a null process raises
        // it from process.getName().
        super();
        this.id = IDGenerator.createID();
        this.block = block;
        if (block == null) {
            throw new NullPointerException();
        }

        this.processName = new PipelineName(process.getName());
    }

    public String getProcessName() {
        return processName.getName();
    }
}
