/*
 * Persistent record of a desired deployment state: for an environment and optional role it names a
 * component version and a status, linked to a request id. Each id is held twice, as a string
 * column that the ORM reads and writes and as a transient UUID. The public constructor fills both
 * forms, while an entity built through the protected constructor gets its UUIDs lazily from the
 * strings in the get...Uuid methods. A row is soft-deleted by setting a nonzero ghosted date once,
 * and equality rests only on the generated id.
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
 * The unique key allows at most one row per environment, role and status; ghosted_date is not part
 * of it, so a ghosted row still holds its key.
 */
@Entity
@Table(
        name="inv_desired_inventory",
        uniqueConstraints={
                @UniqueConstraint(columnNames={
                            "environment_id",
                            "role_id",
                            "status" })})
public class DesiredInventoryEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    // Written to role_id in place of null by setRoleId and turned back into null by getRoleId, so
    // callers never see it.
    public static final String NULL_VALUE = "TORROTIX_NULL";
    
    @Id
    @Column(name="id")
    @Type(type = "uuid-char")
    private UUID id;
    
    // The 36-character limit fits the standard hyphenated text form of a UUID.
    @NotNull
    @Column(name="environment_id")
    @Length(min=1, max=36)
    private String environmentId;
    
    // Being transient, it is skipped by Java serialization as well as by the table, so it stays
    // null after loading or deserializing until getEnvironmentUuid rebuilds it.
    @Transient
    private transient UUID environmentUuid;
    
    @Column(name="role_id")
    @Length(min=1, max=36)
    private String roleId;
    
    @Transient
    private transient UUID roleUuid;

    @NotNull
    @Column(name="component_id")
    @Length(min=1, max=36)
    private String componentId;
    
    @Transient
    private transient UUID componentUuid;

    @NotNull
    @Column(name="version_id")
    @Length(min=1, max=36)
    private String versionId;
    
    @Transient
    private transient UUID versionUuid;

    @NotNull
    @Column(name="status")
    @Length(min=1, max=255)
    private String status;
    
    @NotNull
    @Column(name="date_created")
    private long dateCreated;
    
    // Unlike the other ids this column has no @NotNull, so an entry may carry no request; @Length
    // accepts a null value.
    @Column(name="deployment_request_id")
    @Length(min=1, max=36)
    private String requestId;
    
    @Transient
    private transient UUID requestUuid;
    
    // Zero means live; any other value marks the row ghosted, as isDeleted reports.
    @NotNull
    @Column(name="ghosted_date")
    private long ghostedDate;
    
    protected DesiredInventoryEntry() {
        // for ORM wrappers
    }
    
    public DesiredInventoryEntry(UUID environmentId, UUID roleId,
            UUID componentId, UUID versionId, String status, UUID requestId) {
        this.id = IDGenerator.createID();
        this.dateCreated = System.currentTimeMillis();
        this.environmentUuid = environmentId;
        this.roleUuid = roleId;
        this.componentUuid = componentId;
        this.versionUuid = versionId;
        this.requestUuid = requestId;
        
        this.environmentId = UUIDUtil.toNullableString(environmentId);
        // Only the role goes through its setter, so a null role is stored as NULL_VALUE instead of
        // null.
        this.setRoleId(UUIDUtil.toNullableString(roleId));
        this.componentId = UUIDUtil.toNullableString(componentId);
        this.versionId = UUIDUtil.toNullableString(versionId);
        this.requestId = UUIDUtil.toNullableString(requestId);
        this.status = status;
    }

    public UUID getId() {
        return this.id;
    }

    public String getEnvironmentId() {
        return this.environmentId;
    }
    
    public UUID getEnvironmentUuid() {
        if (this.environmentUuid == null) {
            this.environmentUuid = UUIDUtil.fromNullableString(this.environmentId);
        }
        return this.environmentUuid;
    }

    public String getRoleId() {
        if (this.roleId == null) {
            return null;
        }
        // For example, a row loaded with role_id equal to NULL_VALUE reports a null role here.
        if (this.roleId.equals(NULL_VALUE)) {
            return null;
        }
        return this.roleId;
    }

    public UUID getRoleUuid() {
        if (this.roleUuid == null) {
            // Reads through getRoleId rather than the field, so the sentinel yields a null UUID
            // instead of being parsed as one.
            this.roleUuid = UUIDUtil.fromNullableString(this.getRoleId());
        }
        return this.roleUuid;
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
    
    public Long getGhostedDate() {
        return this.ghostedDate;
    }

    // Once nonzero the date is fixed: setGhostedDate(1000) followed by setGhostedDate(2000) throws
    // on the second call.
    public void setGhostedDate(long ghostedDate) {
        if (this.ghostedDate != 0) {
            throw new UnsupportedOperationException("Cannot change the ghosted date once set.");
        }
        this.ghostedDate = ghostedDate;
    }

    // SQL unique constraints generally treat NULLs as distinct, so storing the sentinel makes two
    // role-less rows with the same environment and status collide on the unique key.
    protected void setRoleId(String roleId) {
        if (roleId == null) {
            this.roleId = DesiredInventoryEntry.NULL_VALUE;
        }
        else {
            this.roleId = roleId;
        }
    }

    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof DesiredInventoryEntry) {
            DesiredInventoryEntry other = (DesiredInventoryEntry) obj;
            // Two instances with the same id are equal even if every other field differs.
            result = other.getId().equals(this.getId());
        }

        return result;
    }

    public int hashCode() {
        int hash = 1;
        // Mixes the entity class into the hash, so the result is (31 + classHash) * 31 + idHash.
        hash = hash * 31 + DesiredInventoryEntry.class.hashCode();
        hash = hash * 31 + this.getId().hashCode();
        return hash;
    }
    
    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "#" + this.getId();
    }
}
