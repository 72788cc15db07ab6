/*
 * JPA entity recording which version of one versioned configuration path a snapshot pins. The
 * unique constraint on snapshot and path allows at most one row per path in each snapshot. Rows
 * are created from a Handle whose version must be positive, and changing the version marks the
 * owning snapshot as modified.
 */
package com.torrotix.ds.subsys.deploy.config;

import com.torrotix.air.vc.Handle;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.Objects;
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
@Table(name="ds_snapshot_config_version", uniqueConstraints={@UniqueConstraint(columnNames={"snapshot_id", "path"})})
public class SnapshotConfigurationMapping extends AbstractEntity<UUID> {
    private static final long serialVersionUID = -9158496608386412787L;

    // The UUID is stored in its character form.
    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    private UUID id;
    
    @NotNull
    @ManyToOne
    @JoinColumn(name="snapshot_id")
    private Snapshot snapshot;
    
    @NotNull
    @Column(name="path")
    private String path;
    
    @Column(name="persistent_version")
    private Integer persistentVersion;

    // No-argument constructor for the persistence layer only.
    SnapshotConfigurationMapping() {
    }
    
    protected SnapshotConfigurationMapping(Snapshot snapshot, Handle handle) {
        this.id = IDGenerator.createID();
        this.snapshot = snapshot;
        this.path = handle.getPath();
        // Zero and negative versions are rejected. The id, snapshot and path are already set when
        // this throws, but the object is never returned.
        if (handle.getVersion() <= 0) {
            throw new IllegalArgumentException("Invalid persistent version: " + handle.getVersion());
        }
        this.persistentVersion = handle.getVersion();
        
    }
    
    @Override
    public UUID getId() {
        return id;
    }
    
    public Snapshot getSnapshot() {
        return snapshot;
    }
    
    public Handle getHandle() {
        // Builds a new Handle from the stored path and version on each call.
        Handle result = new Handle(path, persistentVersion);
        return result;
    }

    public String getPath() {
        return path;
    }

    public void setPersistentVersion(Integer version) {
        Integer oldVersion = persistentVersion;
        persistentVersion = version;
        
        // Objects.equals handles null on either side, and setting the same value leaves the
        // snapshot's last-modified state untouched.
        if (!Objects.equals(oldVersion, version)) {
            snapshot.setLastModified();
        }
    }
    
    public Integer getPersistentVersion() {
        return persistentVersion;
    }
}
