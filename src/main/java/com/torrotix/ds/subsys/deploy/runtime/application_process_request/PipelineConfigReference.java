/*
 * Mapped base for entities that point at a pipeline execution. It supplies a UUID primary key,
 * stored as characters in column id, and a required many-to-one link through pipeline_id. The
 * public constructor generates a fresh id, while the protected no-argument one leaves both fields
 * unset for JPA instantiation.
 */
package com.torrotix.ds.subsys.deploy.runtime.application_process_request;

import com.torrotix.ds.subsys.deploy.runtime.pipeline.PipelineExecution;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

@MappedSuperclass
public abstract class PipelineConfigReference extends AbstractEntity<UUID> {
    private static final long serialVersionUID = 1L;

    @Id
    @Type(type = "uuid-char")
    @Column(name = "id")
    private UUID id;
    
    @NotNull
    @ManyToOne
    @JoinColumn(name = "pipeline_id")
    private PipelineExecution pipeline;

    protected PipelineConfigReference() {
    }

    public PipelineConfigReference(PipelineExecution pipeline) {
        this.id = IDGenerator.createID();
        this.pipeline = pipeline;
        // Throws NullPointerException for a null pipeline.
        pipeline.getClass();
    }
    
    @Override
    public UUID getId() {
        return id;
    }

    public PipelineExecution getPipeline() {
        return pipeline;
    }
}
