/*
 * Persistent record of which property version an environment holds for a component, linked to the
 * request that set it. The ids are kept both as string columns for the ORM and as transient UUIDs
 * rebuilt lazily from those strings when an instance is loaded rather than constructed. A row is
 * soft-deleted by giving it a nonzero ghosted date once, and identity rests only on the generated
 * id.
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
 * At most one row per environment and component; because ghosted_date is not in the key, a ghosted
 * row still blocks a new one for the same pair.
 */
@Entity
@Table(
        name="inv_env_prop_inventory",
        uniqueConstraints={
                @UniqueConstraint(columnNames={
                            "environment_id",
                            "component_id"})})
public class EnvironmentPropertyInventoryEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @Column(name="id")
    @Type(type = "uuid-char")
    private UUID id;
    
    @NotNull
    @Column(name="environment_id")
    @Length(min=1, max=36)
    private String environmentId;
    
    @Transient
    private transient UUID environmentUuid;
    
    @NotNull
    @Column(name="component_id")
    @Length(min=1, max=36)
    private String componentId;
    
    @Transient
    private transient UUID componentUuid;


    @NotNull
    @Column(name="prop_version")
    private int propVersion;
    
    @NotNull
    @Column(name="date_created")
    private long dateCreated;
    
    // Required here, unlike in the desired-inventory entry, so every entry must name its request.
    @NotNull
    @Column(name="deployment_request_id")
    @Length(min=1, max=36)
    private String requestId;

    @Transient
    private transient UUID requestUuid;
    
    @NotNull
    @Column(name="ghosted_date")
    private long ghostedDate;
    
    protected EnvironmentPropertyInventoryEntry() {
        // for ORM wrappers
    }
    
    // Fills the UUID and string forms of each id together so both getters agree without a later
    // conversion.
    public EnvironmentPropertyInventoryEntry(UUID environmentId,
            UUID componentId, int propVersion, UUID requestId) {
        this.id = IDGenerator.createID();
        this.dateCreated = System.currentTimeMillis();
        this.environmentUuid = environmentId;
        this.componentUuid = componentId;
        this.requestUuid = requestId;
        
        this.environmentId = UUIDUtil.toNullableString(environmentId);
        this.componentId = UUIDUtil.toNullableString(componentId);
        this.requestId = UUIDUtil.toNullableString(requestId);
        this.propVersion = propVersion;
    }

    public UUID getId() {
        return this.id;
    }

    public String getEnvironmentId() {
        return this.environmentId;
    }
    
    // Derives the UUID only on first call after a load or deserialization; later calls return the
    // cached value.
    public UUID getEnvironmentUuid() {
        if (this.environmentUuid == null) {
            this.environmentUuid = UUIDUtil.fromNullableString(this.environmentId);
        }
        return this.environmentUuid;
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

    // The primitive column is boxed on return, so the result is never null.
    public Integer getPropVersion() {
        return this.propVersion;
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
    
    // Throws once a nonzero date is set; while the date is still zero, a call may set it.
    public void setGhostedDate(long ghostedDate) {
        if (this.ghostedDate != 0) {
            throw new UnsupportedOperationException("Cannot change the ghosted date once set.");
        }
        this.ghostedDate = ghostedDate;
    }
    
    // Compares ids only, so a loaded copy and an in-memory instance of the same row are equal.
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof EnvironmentPropertyInventoryEntry) {
            EnvironmentPropertyInventoryEntry other = (EnvironmentPropertyInventoryEntry) obj;
            result = other.getId().equals(this.getId());
        }

        return result;
    }

    // Combines the class hash and the id hash, matching equals, which also uses only the id.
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
