/*
 * Persists a resource role in sec_resource_role: a named sub-role of one resource type (for
 * example a kind of environment) that narrows role grants (RoleAction) and resource-to-team
 * mappings (ResourceForTeam) to the resources mapped with it. Resource roles are ghosted rather
 * than deleted, and queries treat ghostedDate 0 as live.
 */
package com.torrotix.security;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Length;

@Entity
@Table(name = "sec_resource_role")
public class SecurityResourceRole extends AbstractEntity<String> implements Named {
    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "id")
    private String id;

    @Basic
    @NotNull
    @Length(min = 1, max = 255)
    @Column(name = "name")
    private String name;

    @Basic
    @Length(max = 1024)
    @Column(name = "description")
    private String description;

    /**
     * Zero means live; any other value is the time the resource role was ghosted.
     */
    @NotNull
    @Column(name = "ghosted_date")
    private long ghostedDate;

    @ManyToOne
    @NotNull
    @JoinColumn(name = "sec_resource_type_id")
    private SecurityResourceType resourceType;

    /**
     * Required by hibernate.
     */
    protected SecurityResourceRole() {
    }

    /**
     * Creates a live resource role of the given type with a new generated id.
     */
    public SecurityResourceRole(SecurityResourceType resourceType, String name) {
        if (resourceType == null) {
            throw new NullPointerException("ResourceType is required.");
        }
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }
        this.id = IDGenerator.createID().toString();
        this.resourceType = resourceType;
        this.name = name;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public SecurityResourceType getResourceType() {
        return resourceType;
    }

    /**
     * @return true once the resource role has been ghosted (deleted)
     */
    public boolean isDeleted() {
        return ghostedDate != 0L;
    }

    public void setGhostedDate(long ghostedDate) {
        this.ghostedDate = ghostedDate;
    }

    @Override
    public String toString() {
        return "SecurityResourceRole: " + getName();
    }
}
