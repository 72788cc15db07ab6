/*
 * A persistent, soft-deletable status label of one of three kinds, inventory, version or snapshot,
 * each with a name, optional description, display color, a uniqueness flag and an optional role
 * id. The name is trimmed and validated on every assignment, including at construction, and the
 * ghosted date can be set only once and only after a permission check. Equality and hashing rely
 * on name and effective color, while sorting uses only the name, ignoring case.
 */
package com.torrotix.ds.subsys.deploy.status;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.Objects;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Entity
@Table(name = "ds_status", uniqueConstraints = {
    @UniqueConstraint(columnNames= { "name", "status_type"}) 
})
public class Status extends AbstractEntity<UUID> implements Comparable<Status> {

    static private final long serialVersionUID = 1L;

    // Stored by constant name through EnumType.STRING, so renaming a constant changes the value
    // that must be found in the status_type column.
    public static enum StatusType {
        INVENTORY, VERSION, SNAPSHOT
    }

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    @NotNull
    @Column(name = "name")
    @Length(min = 1, max = 255)
    private String name;

    // Zero means live; any other value is the soft-delete time and makes isDeleted true.
    @NotNull
    @Column(name = "ghosted_date")
    private long ghostedDate;

    @Column(name = "description")
    @Length(max = 255)
    private String description;

    // can be null
    @Column(name = "color")
    @Length(max = 10)
    private String color;

    @Column(name = "status_type")
    @Enumerated(EnumType.STRING)
    private StatusType statusType;

    // Hibernate's yes_no type stores this boolean as the characters Y and N.
    @NotNull
    @Column(name = "unique_status")
    @Type(type = "yes_no")
    private boolean unique;

    @Column(name = "role_id")
    @Length(min = 1, max = 64)
    private String roleId;

    protected Status() {
     // For JPA
    }
    
    // Assigns a fresh id from IDGenerator and sends the name through setName, so new statuses pass
    // the same checks as renamed ones.
    protected Status(StatusType type, String name) {
        this.id=IDGenerator.createID();
        this.statusType=type;
        setName(name);
    }

    @Override
    public UUID getId() {
        return this.id;
    }

    /**
     * The Status name, which is 1 to 255 characters in length.
     *
     * @return the name
     */
    public String getName() {
        return this.name;
    }

    /**
     * Set the name of the Status; the stored value is trimmed.
     *
     * @param name
     *            the Status name to set
     */
    public void setName(String name) {
        // The trimmed value is what gets length-checked and stored, so surrounding whitespace does
        // not count toward the 255 limit.
        String trimmedString = StringUtil.trimToNull(name);
        Validate.checkStringLength(trimmedString, 1, 255, "name");
        Validate.checkStringForControlCharacters(name);

        this.name = trimmedString;
    }

    public boolean isDeleted() {
        return this.ghostedDate!=0;
    }

    public void setGhostedDate(long ghostedDate) {
        // The permission check runs before the write-once check, so even the rejected second call
        // needs Manage Statuses.
        SecuritySchemaHelper.getInstance().assertAction("Manage Statuses");
        // Once ghosted, a status can never be revived or re-stamped through this setter.
        if (this.ghostedDate != 0L) {
            throw new UnsupportedOperationException("Cannot change the ghosted date once set.");
        }

        this.ghostedDate = ghostedDate;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Get the color of the Status.
     *
     * @return the color as a String, or white if it has never been set
     */
    public String getColor() {
        final String white = "#FFFFFF";
        String result = this.color;

        // Null falls back to white, so a status with no color and one colored #FFFFFF look alike
        // to equals and hashCode.
        if (result == null) {
            result = white;
        }

        return result;
    }

    /**
     * Set the color of the Status.
     *
     * @param color
     *            the Status color to set
     */
    public void setColor(String color) {
        this.color = color;
    }

    public StatusType getType() {
        return this.statusType;
    }

    /**
     * Returns whether agent has to be the only agent in the resource group
     * with this status.
     */
    public boolean isUnique() {
        return this.unique;
    }

    /**
     * Set/unset whether agent has to be the only agent in the resource group
     * with this status.
     */
    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public String getRoleId() {
        return this.roleId;
    }
    
    public void setRoleId(String roleId) {
        // An empty string becomes null, so a role id is either null or non-empty.
        this.roleId = StringUtils.isEmpty(roleId) ? null : roleId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Status) {
            Status other = (Status) obj;
            // Type and id are ignored, so an inventory and a version status sharing name and
            // effective color compare equal.
            return Objects.equals(this.getName(), other.getName())
                    && Objects.equals(this.getColor(), other.getColor());
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Built from the same getters as equals, so equal statuses always share a hash.
        int hash = 13;
        hash = (31 * hash) + Objects.hashCode(this.getName());
        hash = (31 * hash) + Objects.hashCode(this.getColor());
        return hash;
    }

    @Override
    public int compareTo(Status other) {
        // Case-insensitive, so "alpha" sorts before "Beta", and names that differ only in case
        // compare as 0 even though equals says they differ.
        return this.getName().compareToIgnoreCase(other.getName());
    }
}
