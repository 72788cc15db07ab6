/*
 * Hibernate entity recording that a version was given a named status, together with the user who
 * gave it and when. The unique constraint allows at most one row per version and status name. Only
 * the name is stored. The Status object is kept in a transient field and fetched again by name
 * from the StatusFactory when needed. Identity rests on the generated id alone.
 */
package com.torrotix.ds.subsys.deploy.config;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.SecurityUser;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * Version status.
 */
@Entity
@Table(name="ds_version_status",
    uniqueConstraints=
        @UniqueConstraint(columnNames={"version_id", "status_name"})
    )
public class VersionStatus extends AbstractEntity<UUID> {

    private static final long serialVersionUID = 6155534141164385597L;

    @Id
    @Column(name="id")
    @Type(type = "uuid-char")
    private UUID id;

    @NotNull
    @ManyToOne
    @JoinColumn(name="version_id", updatable=false)
    private Version componentVersion;

    @NotNull
    @Column(name="status_name")
    @Length(min=1, max=256)
    private String statusName;

    // Not persisted, so it is null on every instance loaded from the database until getStatus
    // fills it.
    @Transient
    private transient Status status;

    // Milliseconds since the epoch, taken from System.currentTimeMillis at construction.
    @NotNull
    @Column(name="date_created")
    private long dateCreated;

    @NotNull
    @Column(name="created_by_user")
    @Length(min=1, max=64)
    private String userId;

    // No-argument constructor for Hibernate; it leaves every field unset until the row is loaded.
    protected VersionStatus() {
        // Used by Hibernate...
    }

    // Needs a non-null status and a current user from UserLookup. The id and creation time are
    // fixed here.
    protected VersionStatus(Version version, Status status) {
        this.id = IDGenerator.createID();
        this.dateCreated = System.currentTimeMillis();
        this.componentVersion = version;
        this.status = status;
        this.statusName = status.getName();
        this.userId = UserLookup.getUser().getId();
    }

    @Override
    public UUID getId() {
        return this.id;
    }

    public Status getStatus() {
        // Lazy lookup by the stored name. If the factory returns null, the lookup is repeated on
        // the next call.
        if (this.status == null) {
            this.status = getStatusFactory().getVersionStatus(this.statusName);
        }
        return this.status;
    }

    public String getStatusName() {
        return this.statusName;
    }

    public Version getComponentVersion() {
        return this.componentVersion;
    }

    public SecurityUser getUser() {
        SecurityUser result = null;

        // A null userId gives a null user; otherwise the user factory resolves the id on every
        // call.
        if (this.userId != null) {
            result = FactoryLookup.getUserFactory().getUserById(this.userId);
        }

        return result;
    }

    // Builds a new Date on each call, so callers cannot change the stored time through it.
    public Date getCreatedDate() {
        return new Date(this.dateCreated);
    }

    public Long getCreatedTime() {
        return this.dateCreated;
    }

    public void setDateCreated(Long dateCreated) {
        this.dateCreated = dateCreated;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof VersionStatus) {
            VersionStatus other = (VersionStatus) obj;

            // Compares ids only, so two rows for the same version and status name with different
            // ids are unequal.
            result = other.getId().equals(getId());
        }

        return result;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        // Mixes in the class hash and the id, so equal objects, which share an id, hash alike.
        hash = hash * 31 + VersionStatus.class.hashCode();
        hash = hash * 31 + getId().hashCode();

        return hash;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + getId();
    }

    private StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }
}
