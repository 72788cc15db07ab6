/*
 * Persistent definition of a pipeline: a named, ordered list of stages that belongs to one
 * application, plus a run counter. Each stage's pipeline field maps the stage list, and the
 * stage_index column keeps the list in order. PipelineFactory.createStage saves a new stage and
 * then calls addStage, which enforces a 30-stage cap. removeStage takes a stage out of the list
 * and also clears that stage's link back to this pipeline.
 */
package com.torrotix.ds.subsys.deploy.config.pipeline;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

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
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

/**
 * The Pipeline Definition.
 *
 */
@Cache(usage=CacheConcurrencyStrategy.NONE)
@Entity
@Table(
    name = "ds_pipeline",
    uniqueConstraints = {
        @UniqueConstraint(columnNames={"application_id", "name"})
    }
)
public class Pipeline extends AbstractEntity<UUID> {
    private static final long serialVersionUID = 1L;
    
    @Id
    @Column(name = "id")
    @Type(type="uuid-char")
    private UUID id;
    
    @NotNull
    @Column(name = "name")
    @Type(type="com.torrotix.ds.persistence.types.PipelineNameType")
    private PipelineName name;
    
    @NotNull
    @ManyToOne
    @JoinColumn(name = "application_id")
    private Application application;

    // Counts the executions handed out so far; nextCounter increments it, so the stored value is
    // the last number given to an execution.
    @Column(name = "exe_count")
    private int exeCount;
    
    // Because orphanRemoval is set, Hibernate deletes a stage taken out of this list when the
    // session flushes; each stage's list position is stored in stage_index.
    @OneToMany(mappedBy = "pipeline", orphanRemoval = true)
    @OrderColumn(name = "stage_index")
    private List<PipelineStage> stages;

    // ---------------------------- Constructors ---------------------------- //
    /**
     * Constructor for Hibernate.
     */
    protected Pipeline() {
        super();
    }

    /**
     * Constructor.
     * 
     */
    public Pipeline(String name, Application application) {
        super();
        // The null name is rejected before an id is generated; a null application also raises
        // NullPointerException, but only after both fields have been assigned.
        if (name == null) {
            throw new NullPointerException();
        }
        this.id = IDGenerator.createID();
        this.stages = new ArrayList<PipelineStage>();
        setName(name);
        this.application = application;
        if (application == null) {
            throw new NullPointerException();
        }
    }

    /**
     * Get the id.
     * @return the id
     */
    @Override
    public UUID getId() {
        return id;
    }

    public String getName() {
        return name.getName();
    }

    public void setName(String name) {
        if (name == null) {
            throw new NullPointerException();
        }
        // Every name, at construction or later, is wrapped in a PipelineName, so whatever that
        // type does with the string applies on both paths.
        this.name = new PipelineName(name);
    }

    public Application getApplication() {
        return application;
    }

    public List<PipelineStage> getStages() {
        return stages;
    }

    // Detaches the stage on both sides: it leaves this list, and setPipeline(null) clears its
    // back-reference.
    public void removeStage(PipelineStage stage) {
        stages.remove(stage);
        stage.setPipeline(null);
    }

    public void clearStages() {
        // Removes index 0 until the list is empty instead of iterating, because removeStage
        // changes the list on every pass.
        while (!stages.isEmpty()) {
            removeStage(stages.get(0));
        }
    }


    public void addStage(PipelineStage stage) {
        // With 29 stages the add goes through and makes 30; with 30 already present, 30 > 29 and
        // the add is rejected, so no pipeline holds more than 30 stages.
        if (stages.size() > 29) {
            throw new TranslatableException("Pipelines may not contain more than 30 stages");
        }
        stages.add(stage);
    }

    public int nextCounter() {
        // Pre-increments, so the first call on a new pipeline returns 1 and each later call
        // returns one more; PipelineFactory.createPipelineExecution passes the result to the
        // PipelineExecution constructor.
        return ++exeCount;
    }
}
