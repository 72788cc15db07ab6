/*
 * Hibernate entity recording that a snapshot holds one component version. The index orders the
 * versions of one component within the snapshot; Snapshot renumbers them 0, 1, 2, ... before it
 * adds one, and the new mapping takes the next number. The unique constraint allows a version only
 * once per snapshot. Identity rests on the generated id alone.
 */
package com.torrotix.ds.subsys.deploy.config;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

@Entity
@Table(name="ds_snapshot_to_version",
    uniqueConstraints={@UniqueConstraint(columnNames={"snapshot_id", "version_id"})})
public class SnapshotVersionMapping extends AbstractEntity<UUID> implements VersionMapping {
    private static final long serialVersionUID = 1L;

    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    private UUID id;

    @NotNull
    @ManyToOne
    @JoinColumn(name="snapshot_id", updatable=false)
    private Snapshot snapshot;

    @NotNull
    @ManyToOne
    @JoinColumn(name="version_id", updatable=false)
    private Version componentVersion;

    @NotNull
    @Column(name="index_order")
    private Integer index;

    // No-argument constructor for the persistence layer only.
    protected SnapshotVersionMapping() {
    }

    protected SnapshotVersionMapping(Snapshot snapshot, Version version) {
        this.id = IDGenerator.createID();
        this.snapshot = snapshot;
        this.componentVersion = version;
        this.index = snapshot.getVersionMappingsForComponent(version.getComponent()).size();
    }

    @Override
    public UUID getId() {
        return id;
    }

    public Snapshot getSnapshot() {
        return snapshot;
    }

    @Override
    public Version getComponentVersion() {
        return componentVersion;
    }

    public int getIndex() {
        return index == null ? 0 : index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + getId();
    }
}
