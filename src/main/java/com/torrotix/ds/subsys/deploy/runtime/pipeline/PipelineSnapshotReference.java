/*
 * Records which snapshot a pipeline run was asked to use. It stores a lazy link to the Snapshot
 * together with the name the snapshot had when the reference was made. Instances are made by
 * PipelineExecution.setSnapshot, which keeps one per execution and replaces it on each call.
 */
package com.torrotix.ds.subsys.deploy.runtime.pipeline;

import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.PipelineConfigReference;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * PipelineSnapshotReference
 * A reference to a snapshot used on invocation
 */

@Cache(usage=CacheConcurrencyStrategy.NONE)
@Entity
@Table(name="rt_pipeline_snap_ref")
public class PipelineSnapshotReference extends PipelineConfigReference {
    private static final long serialVersionUID = 1L;

    /**
     * The snapshot this is a reference to
     */
    @OneToOne(fetch=FetchType.LAZY) @JoinColumn(name="snapshot_id") private Snapshot snapshot;
    /**
     * The name of the snapshot when the reference was created
     * Note that the snapshot name may be out of sync with the name of the actual Snapshot if it has been renamed since the reference was created
     */
    @NotNull @Column(name="snapshot_name") private String snapshotName;

    /**
     * Required by hibernate
     */
    protected PipelineSnapshotReference() { }

    /**
     * Create a new reference to a Snapshot used in the Pipeline Execution
     *
     * @param pipeline the pipeline execution to create the reference for
     * @param snapshot the snapshot to reference
     */
    public PipelineSnapshotReference(PipelineExecution pipeline, Snapshot snapshot) {
        super(pipeline);
        // The name is read before the link is set, so a null snapshot throws NullPointerException
        // and no reference is built.
        snapshotName = snapshot.getName();
        this.snapshot = snapshot;
    }

    /**
     * The snapshot id
     * This does not need a db lookup
     * @return the snapshot id
     */
    public UUID getSnapshotId() {
        // Returns null when the link is empty rather than throwing.
        if (snapshot != null) {
            return snapshot.getId();
        }
        else {
            return null;
        }
    }

    /**
     * The snapshot this is a reference to
     * @return the snapshot referenced
     */
    public Snapshot getSnapshot() {
        // The association is lazy, so this may return a proxy that loads the snapshot on first
        // use.
        return snapshot;
    }

    /**
     * The stored name of the snapshot used during the pipeline execution
     * @return the stored name of the snapshot used in the pipeline execution
     */
    public String getSnapshotName() {
        return snapshotName;
    }
}
