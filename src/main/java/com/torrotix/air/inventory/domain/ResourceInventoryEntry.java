/*
 * Persistent record of which component version a resource currently holds with a given status,
 * linked to the request that deployed it. The ids are stored as string columns and mirrored in
 * UUID fields filled by the constructor or lazily from the strings. Entries order by creation time
 * through compareTo, and setDateCreated can move an entry in that order. A row is soft-deleted by
 * a one-time nonzero ghosted date, and equality rests on the id alone.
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

import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * At most one row per resource and status; ghosted rows still occupy their key.
 */
@Entity
@Table(
        name="inv_resource_inventory",
        uniqueConstraints={
                @UniqueConstraint(columnNames={
                            "resource_id",
                            "status" })
        })
public class ResourceInventoryEntry implements Serializable, Comparable<ResourceInventoryEntry> {
    private static final long serialVersionUID = 1L;

    @Id
    @Column(name="id")
    @Type(type = "uuid-char")
    private UUID id;
    
    @NotNull
    @Column(name="resource_id")
    @Length(min=1, max=36)
    private String resourceId;
    
    // These UUID fields lack the transient keyword used in the other entries, so Java
    // serialization carries them along while the ORM still ignores them.
    @Transient
    private UUID resourceUuid;

    @NotNull
    @Column(name="component_id")
    @Length(min=1, max=36)
    private String componentId;
    
    @Transient
    private UUID componentUuid;

    @NotNull
    @Column(name="version_id")
    @Length(min=1, max=36)
    private String versionId;
    
    @Transient
    private UUID versionUuid;
    
    @NotNull
    @Column(name="status")
    @Length(min=1, max=255)
    private String status;
    
    @NotNull
    @Column(name="date_created")
    private long dateCreated;
    
    @NotNull
    @Column(name="deployment_request_id")
    @Length(min=1, max=36)
    private String requestId;
    
    @Transient
    private UUID requestUuid;

    @NotNull
    @Column(name="ghosted_date")
    private long ghostedDate;
    
    protected ResourceInventoryEntry() {
        // ORM wrapper ctor
    }
    
    // Both forms of each id are filled here, so the lazy getters only derive values on instances
    // loaded by the ORM.
    public ResourceInventoryEntry(UUID resourceId, UUID componentId,
            UUID versionId, String status, UUID requestId) {
        this.id = IDGenerator.createID();
        this.dateCreated = System.currentTimeMillis();
        this.resourceUuid = resourceId;
        this.versionUuid = versionId;
        this.componentUuid = componentId;
        this.requestUuid = requestId;
        
        this.resourceId = UUIDUtil.toNullableString(resourceId);
        this.versionId = UUIDUtil.toNullableString(versionId);
        this.componentId = UUIDUtil.toNullableString(componentId);
        this.requestId = UUIDUtil.toNullableString(requestId);
        this.status = status;
    }

    public UUID getId() {
        return this.id;
    }

    public String getResourceId() {
        return this.resourceId;
    }
    
    // Parses the stored string only when the cached UUID is null, which is the case right after an
    // ORM load.
    public UUID getResourceUuid() {
        if (this.resourceUuid == null) {
            this.resourceUuid = UUIDUtil.fromNullableString(this.resourceId);
        }
        return this.resourceUuid;
    }

    public String getComponentId() {
        return this.componentId;
    }
    
    public UUID getComponentUuid() {
        if (this.componentUuid == null) {
            this.componentUuid = UUIDUtil.fromNullableString(this.componentId);
        }
        return this.componentUuid;
    }

    public String getVersionId() {
        return this.versionId;
    }
    
    public UUID getVersionUuid() {
        if (this.versionUuid == null) {
            this.versionUuid = UUIDUtil.fromNullableString(this.versionId);
        }
        return this.versionUuid;
    }

    public Long getDateCreated() {
        return this.dateCreated;
    }

    // Replaces the constructor's timestamp and so changes where this entry sorts under compareTo.
    public void setDateCreated(long time) {
        this.dateCreated = time;
    }

    public String getStatus() {
        return this.status;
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
    
    // Throws once a nonzero date is set, so an entry is ghosted at most once.
    public void setGhostedDate(long ghostedDate) {
        if (this.ghostedDate != 0) {
            throw new UnsupportedOperationException("Cannot change the ghosted date once set.");
        }
        this.ghostedDate = ghostedDate;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof ResourceInventoryEntry) {
            // Equal ids make entries equal regardless of status, version or dates.
            ResourceInventoryEntry other = (ResourceInventoryEntry) obj;
            result = other.getId().equals(this.getId());
        }

        return result;
    }

    @Override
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

    // Sorts oldest first: an entry created at 1000 precedes one created at 2000. Distinct entries
    // with equal creation times compare as 0 even though equals is false.
    @Override
    public int compareTo(ResourceInventoryEntry other) {
        return getDateCreated().compareTo(other.getDateCreated());
    }
}
