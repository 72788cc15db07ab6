/*
 * Hibernate entity recording one change to the versions of a snapshot: a version added or removed,
 * by whom and when. The component and the version's name are kept as well, so the record still
 * reads after the version has been deleted (the version reference is then empty).
 */
package com.torrotix.ds.subsys.deploy.config;

import com.torrotix.ds.security.UserLookup;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.SecurityUser;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Entity
@Table(name="ds_snapshot_version_change")
public class SnapshotVersionChange extends AbstractEntity<UUID> {
    private static final long serialVersionUID = 1L;

    /**
     * Saved by constant name in change_type (EnumType.STRING), so renaming a constant leaves rows
     * written under the old name unreadable.
     */
    public enum ChangeType {
        ADD,
        REMOVE
    }

    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    private UUID id;

    @NotNull
    @ManyToOne
    @JoinColumn(name="snapshot_id", updatable=false)
    private Snapshot snapshot;

    /**
     * Taken from the version at construction and never updated, so the record keeps naming the
     * component after the version row is gone.
     */
    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="component_id", updatable=false)
    private Component component;

    /**
     * With NotFoundAction.IGNORE, a version_id that points at no row loads as null instead of
     * failing the load.
     */
    @ManyToOne
    @NotFound(action=NotFoundAction.IGNORE)
    @JoinColumn(name="version_id")
    private Version componentVersion;

    /**
     * Copied from the version at construction; the 255 limit matches the length limit on Version's
     * own name, so any valid version name fits.
     */
    @NotNull
    @Column(name="version_name", updatable=false)
    @Length(max=255)
    private String componentVersionName;

    @NotNull
    @Enumerated(EnumType.STRING)
    @Column(name="change_type", updatable=false)
    private ChangeType changeType;

    /**
     * Milliseconds since the epoch, from System.currentTimeMillis when the change was recorded.
     */
    @NotNull
    @Column(name="date_created", updatable=false)
    private long dateCreated;

    /**
     * Whatever UserLookup returned at construction; loaded lazily, so reading it outside a session
     * may fail.
     */
    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="created_by_user", updatable=false)
    private SecurityUser user;

    // No-argument constructor for the persistence layer only.
    protected SnapshotVersionChange() {
    }

    /**
     * The version must be non-null because its component and name are read here. The id, the time
     * and the user are fixed at this point and are never changed afterwards.
     */
    protected SnapshotVersionChange(Snapshot snapshot, Version version, ChangeType changeType) {
        this.id = IDGenerator.createID();
        this.snapshot = snapshot;
        this.component = version.getComponent();
        this.componentVersion = version;
        this.componentVersionName = version.getName();
        this.changeType = changeType;
        this.dateCreated = System.currentTimeMillis();
        this.user = UserLookup.getUser();
    }

    @Override
    public UUID getId() {
        return id;
    }

    public Snapshot getSnapshot() {
        return snapshot;
    }

    public Component getComponent() {
        return component;
    }

    /**
     * The version, or null once it has been deleted.
     */
    public Version getComponentVersion() {
        return componentVersion;
    }

    public String getComponentVersionName() {
        return componentVersionName;
    }

    public ChangeType getChangeType() {
        return changeType;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public SecurityUser getUser() {
        return user;
    }

    @Override
    public String toString() {
        // Reads only plain columns, so printing a change never loads the lazy component or user.
        return getClass().getSimpleName() + "#" + getId() + "[" + changeType + " " + componentVersionName + "]";
    }
}
