/*
 * Persists one rule linking a resource role to a role allowed as its parent, with an optional
 * folder name and allowed name. The public constructor stores empty text for missing values and
 * the getters turn empty text back into null, so callers only ever see null or a non-empty string.
 */
package com.torrotix.ds.subsys.resource.domain;

import com.torrotix.persistence.IDGenerator;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Entity
@Table(name = "ds_res_role_allowed_parent")
public class AllowedParentRoleMapping {

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    @NotNull
    @ManyToOne
    @JoinColumn(name = "resource_role_id")
    ResourceRole role;

    @NotNull
    @ManyToOne
    @JoinColumn(name = "allowed_parent_id")
    ResourceRole parent;

    @Column(name = "foldername")
    @Length(min = 0, max = 255)
    private String foldername;

    @Column(name = "allowed_name")
    @Length(min = 0, max = 255)
    private String allowedName;

    /**
     * Constructor for Hibernate
     * 
     */
    protected AllowedParentRoleMapping() {
    }

    /**
     * Assigns a fresh id; a null foldername or allowedName is stored as an empty string, so rows
     * made here never hold null in those columns.
     */
    public AllowedParentRoleMapping(ResourceRole role, ResourceRole parent, String foldername, String allowedName) {
        id = IDGenerator.createID();
        this.role = role;
        this.parent = parent;
        if (foldername == null) {
            this.foldername = "";
        }
        else {
            this.foldername = foldername;
        }
        if (allowedName == null) {
            this.allowedName = "";
        }
        else {
            this.allowedName = allowedName;
        }
    }

    public ResourceRole getResourceRole() {
        return role;
    }

    public ResourceRole getAllowedParent() {
        return parent;
    }

    /**
     * Both an empty and a null stored value come back as null, so "" and a missing value cannot be
     * told apart by callers; any other text is returned unchanged.
     */
    public String getAllowedName() {
        if (allowedName != null && !allowedName.equals("")) {
            return allowedName;
        }
        return null;
    }

    public String getFoldername() {
        if (foldername != null && !foldername.equals("")) {
            return foldername;
        }
        return null;
    }

    public UUID getId() {
        return id;
    }
}
