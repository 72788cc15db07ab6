/*
 * Persistent record of which version of a property sheet at a given path a resource holds, linked
 * to the request that set it. The resource and request ids live both as string columns and as
 * transient UUIDs rebuilt on demand from the strings, while the path and version are stored as
 * given. A row is soft-deleted by a one-time nonzero ghosted date, and equality rests on the
 * generated id alone.
 */
package com.torrotix.air.inventory.domain;

import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.persistence.IDGenerator;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * Hibernate second-level caching is set to NONE for this entity; the unique key allows one row per
 * resource and property-sheet path, ghosted or not.
 */
@Entity
@Cache(usage=CacheConcurrencyStrategy.NONE)
@Table(
        name="inv_resource_config_inventory",
        uniqueConstraints={
                @UniqueConstraint(columnNames={
                            "resource_id",
                            "prop_sheet_path"})})
public class ResourceConfigInventoryEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @Column(name="id")
    @Type(type = "uuid-char")
    private UUID id;
    
    @NotNull
    @Column(name="resource_id")
    @Length(min=1, max=36)
    private String resourceId;
    
    @Transient
    private transient  UUID resourceUuid;

    // Stored as given, unlike the ids; the path may be up to 255 characters.
    @NotNull
    @Column(name="prop_sheet_path")
    @Length(min=1, max=255)
    private String propSheetPath;

    @NotNull
    @Column(name="prop_sheet_version")
    private int propSheetVersion;
    
    @NotNull
    @Column(name="date_created")
    private long dateCreated;
    
    @NotNull
    @Column(name="deployment_request_id")
    @Length(min=1, max=36)
    private String requestId;
    
    @Transient
    private transient  UUID requestUuid;
    
    @NotNull
    @Column(name="ghosted_date")
    private long ghostedDate;

    protected ResourceConfigInventoryEntry() {
        // for ORM wrappers
    }

    // Generates a new id and stamps the creation time in milliseconds since the epoch for every
    // entry built this way.
    public ResourceConfigInventoryEntry(UUID resourceId, String propSheetPath, int propSheetVersion, UUID requestId) {
        this.id = IDGenerator.createID();
        this.dateCreated = System.currentTimeMillis();
        this.resourceUuid = resourceId;
        this.requestUuid = requestId;
        
        this.resourceId = UUIDUtil.toNullableString(resourceId);
        this.requestId = UUIDUtil.toNullableString(requestId);
        this.propSheetPath = propSheetPath;
        this.propSheetVersion = propSheetVersion;
    }

    public UUID getId() {
        return this.id;
    }

    public String getResourceId() {
        return this.resourceId;
    }
    
    // Rebuilds the UUID from the stored string the first time it is needed on a loaded instance,
    // then reuses it.
    public UUID getResourceUuid() {
        if (this.resourceUuid == null) {
            this.resourceUuid = UUIDUtil.fromNullableString(this.resourceId);
        }
        return this.resourceUuid;
    }

    public String getPropSheetPath() {
        return this.propSheetPath;
    }

    public Integer getPropSheetVersion() {
        return this.propSheetVersion;
    }
    
    public Long getDateCreated() {
        return this.dateCreated;
    }
    
    public String getRequestId() {
        return this.requestId;
    }

    public UUID getRequestUuid() {
        if (this.requestUuid == null) {
            this.requestUuid = UUIDUtil.fromNullableString(this.requestId);
        }
        return this.requestUuid;
    }

    public boolean isDeleted() {
        return this.ghostedDate != 0;
    }
    
    // Once the date is nonzero a second call throws UnsupportedOperationException rather than
    // moving it.
    public void setGhostedDate(long ghostedDate) {
        if (this.ghostedDate != 0) {
            throw new UnsupportedOperationException("Cannot change the ghosted date once set.");
        }
        this.ghostedDate = ghostedDate;
    }
    
    // Only the id decides equality, so the path and version play no part.
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof ResourceConfigInventoryEntry) {
            ResourceConfigInventoryEntry other = (ResourceConfigInventoryEntry) obj;
            result = other.getId().equals(this.getId());
        }

        return result;
    }

    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + this.getClass().hashCode();
        hash = hash * 31 + this.getId().hashCode();
        return hash;
    }
    
    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "#" + this.getId();
    }
}
