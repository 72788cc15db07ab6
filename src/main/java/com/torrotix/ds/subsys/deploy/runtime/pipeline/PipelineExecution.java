/*
 * Root of a recorded pipeline run. It ties a pipeline definition and its application to the
 * invoking user, a run count, optional snapshot and version overrides, and an ordered tree of
 * stages. Callers build the tree top-down: createStage here, createBlock on each stage, then
 * createProcess on each block. Every create method builds the child with its parent link and
 * appends it to the parent's list. Stages, the snapshot reference and version references all
 * cascade with orphan removal, so saving or deleting this entity saves or deletes the whole tree;
 * lists are exposed only as read-only views.
 */
package com.torrotix.ds.subsys.deploy.runtime.pipeline;

import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.pipeline.Pipeline;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A Pipeline Execution Entity
 */
@Cache(usage=CacheConcurrencyStrategy.NONE)
@Entity
@Table(name="rt_pipeline")
public class PipelineExecution extends PipelineExecutionEntity {
    private static final long serialVersionUID = 1L;

    /**
     * The execution count
     */
    @Column(name="exe_count") private int exeCount;
    /**
     * The application associated with this execution
     */
    @NotNull @ManyToOne @JoinColumn(name="application_id") private Application application;
    /**
     * The pipeline to execute
     */
    @NotNull @ManyToOne @JoinColumn(name="definition_id") private Pipeline definition;
    /**
     * The user who invoked this execution
     */
    @OneToOne(fetch=FetchType.LAZY) @JoinColumn(name="sec_user_id") private SecurityUser user;
    /**
     * The name of the user who invoked the execution
     * This may be out of sync with the user name on the SecurityUser if it has changed since execution took place
     */
    @Column(name="user_name") private String username;
    /**
     * The stages to execute
     */
    @OneToMany(mappedBy="pipeline", cascade=CascadeType.ALL, orphanRemoval=true) @OrderColumn(name="stage_index") private List<PipelineStageExecution> stages;
    /**
     * The desired configuration snapshot to use when executing the processes in this pipeline
     */
    @OneToOne(mappedBy="pipeline", cascade=CascadeType.ALL, orphanRemoval=true, fetch = FetchType.LAZY) private PipelineSnapshotReference snapshot;
    /**
     * The desired version overrides to use when configuring this pipeline execution
     */
    @OneToMany(mappedBy = "pipeline", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY) private List<PipelineVersionReference> versions;

    /**
     * Required by hibernate
     */
    protected PipelineExecution() { }

    /**
     * Create a new pipeline execution
     *
     * @param pipeline the pipeline to execute
     * @param user the user who invoked the execution
     * @param count the execution count
     */
    public PipelineExecution(Pipeline pipeline, SecurityUser user, int count) {
        super(42);
        definition = pipeline;
        // The definition is assigned before the check, but a null pipeline still throws
        // NullPointerException before any other field is set.
        if (pipeline == null) {
            throw new NullPointerException();
        }
        // The application is taken from the definition once, at creation, and is not refreshed
        // from it afterwards.
        application =  pipeline.getApplication();
        exeCount = count;
        this.user = user;
        // user must not be null, since its name is read here at once. The name is kept as a plain
        // string beside the lazy user link.
        username = user.getName();
        stages = new ArrayList<PipelineStageExecution>();
        versions = new ArrayList<PipelineVersionReference>();
        // The start time is the wall-clock time in milliseconds at construction, not when the
        // entity is saved.
        setStartTime(System.currentTimeMillis());
    }

    /**
     * The name of the execution
     *
     * @return always "Execution (n) where n is the execution count
     */
    public String getName() {
        // With exeCount 3 this yields "Execution (3)".
        return "Execution (" + String.valueOf(exeCount) + ")";
    }

    /**
     * The execution count
     *
     * @return the execution count
     */
    public int getCount() {
        return exeCount;
    }

    /**
     * The application this pipeline is associated with
     *
     * @return the application
     */
    public Application getApplication() {
        return application;
    }

    /**
     * The stages of this pipeline
     *
     * @return a list of stages
     */
    public List<PipelineStageExecution> getStages() {
        // Read-only view; stages can only be added through createStage, and later additions appear
        // in views already returned.
        return Collections.unmodifiableList(stages);
    }

    /**
     * Create a new stage for execution
     *
     * @param name the display name of the stage
     * @return the stage that was created
     */
    public PipelineStageExecution createStage(String name) {
        PipelineStageExecution result = new PipelineStageExecution(this, name);

        // Stage order is the order of createStage calls, with the first stage saved at index 0.
        stages.add(result);
        return result;
    }

    /**
     * The user name who started the execution
     *
     * @return the user name
     */
    public String getUsername() {
        return username;
    }

    /**
     * The id of the user who started the execution
     *
     * @return the user id
     */
    public String getUserId() {
        // The user link is null when the row has no sec_user_id, and then this returns null
        // instead of throwing.
        if (user != null) {
            return user.getId();
        }
        return null;
    }

    /**
     * The user who started the execution
     *
     * @return the user
     */
    public SecurityUser getUser() {
        return user;
    }

    /**
     * The pipeline definition that was executed
     *
     * @return the pipeline definition that was executed
     */
    public Pipeline getDefinition() {
        return definition;
    }

    /**
     * The snapshot to use when running the processes in this pipeline
     *
     * @return the snapshot reference, or null if none was set
     */
    public PipelineSnapshotReference getSnapshot() {
        return snapshot;
    }

    /**
     * Specify the snapshot to use when running the processes in this pipeline
     * @param snapshot the snapshot to use
     * @return the reference that wraps this snapshot
     */
    public PipelineSnapshotReference setSnapshot(Snapshot snapshot) {
        // Each call replaces the previous reference with a new one, and orphan removal deletes the
        // replaced one when changes are flushed. The field stays null until this is first called.
        this.snapshot = new PipelineSnapshotReference(this, snapshot);

        return this.snapshot;
    }

    /**
     * Associate a Version override with this pipeline invocation
     *
     * @param version the version to override
     * @return the reference to the version
     */
    public PipelineVersionReference addVersion(Version version) {
        PipelineVersionReference ref = new PipelineVersionReference(this, version);

        // No duplicate check is made, so adding the same version twice records two references.
        versions.add(ref);
        return ref;
    }

    /**
     * The list of version overrides to use in this pipeline execution
     * @return a list of version overrides to use during processing
     */
    public List<PipelineVersionReference> getVersions() {
        return Collections.unmodifiableList(versions);
    }
}
