/*
 * Persists a named security action in table sec_action, tied to a SecurityResourceType and
 * optionally grouped by a category. Identity is a generated string id, and equals and hashCode use
 * only that id, so two instances with the same id are equal even if their names differ. The name
 * is unique across the table and also drives classification: the is* predicates test its text to
 * sort actions into view, edit, execute, create, create-from-template and team-management kinds.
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
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.ObjectUtils;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Entity
@Table(name = "sec_action",
       uniqueConstraints = {
	       @UniqueConstraint(columnNames = {"name"})})
public class Action extends AbstractEntity<String> implements Named {
    //////////////////////////////////////////////////////////////////////////
    // Constants
    //

    private static final long serialVersionUID = 1333537317909093308L;

    //////////////////////////////////////////////////////////////////////////
    // Fields
    //

    @Id
    @Column(name = "id")
    private String id;
    
    // Required, 1 to 64 characters, and unique across the table through the constraint on the name
    // column.
    @Basic
    @NotNull
    @Length(min = 1, max = 64)
    @Column(name = "name")
    private String name;
    
    @Basic
    @Length(max = 1024)
    @Column(name = "description")
    private String description;
    
    // Stored through Hibernate's yes_no type, so the column holds a Y or N character rather than a
    // numeric boolean.
    @Basic
    @NotNull
    @Column(name = "cascading")
    @Type(type = "yes_no")
    private boolean cascading;
    
    // Many actions may share one resource type, joined through the sec_resource_type_id column.
    @ManyToOne
    @JoinColumn(name = "sec_resource_type_id")
    private SecurityResourceType resourceType;
    
    @Basic
    @Length(max = 64)
    @Column(name = "category")
    private String category;

    //////////////////////////////////////////////////////////////////////////
    // Construction
    //
    
    protected Action() {}

    // Assigns a fresh generated id, so every action built here has its own identity. A null
    // resourceType or name throws NullPointerException; category may be null, description starts
    // null and cascading starts false.
    public Action(SecurityResourceType resourceType, String name, String category) {
        this.id = IDGenerator.createID().toString();
        
        this.resourceType = resourceType;
        resourceType.getClass(); // check ref
        
        this.name = name;
        name.getClass(); // check ref
        
        this.category = category;
    }
    
    
    //////////////////////////////////////////////////////////////////////////
    // Public interface
    //
    
    /**
     * Gets the id.
     */
    public String getId() {
        return this.id;
    }
    
    /**
     * Gets the resourceType.
     */
    public SecurityResourceType getResourceType() {
        return this.resourceType;
    }
    
    /**
     * Gets the name.
     */
    public String getName() {
        return this.name;
    }
    
    /**
     * Sets the name.
     */
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * Gets the description.
     */
    public String getDescription() {
        return this.description;
    }
    
    /**
     * Sets the description.
     */
    public void setDescription(String description) {
        this.description = description;
    }
    
    /**
     * Gets the cascading.
     */
    public boolean isCascading() {
        return this.cascading;
    }
    
    /**
     * Sets the cascading.
     */
    public void setCascading(boolean cascading) {
        this.cascading = cascading;
    }
    
    /**
     * Gets the category.
     */
    public String getCategory() {
        return this.category;
    }
    
    /**
     * Sets the category.
     */
    public void setCategory(String category) {
        this.category = category;
    }

    //////////////////////////////////////////////////////////////////////////
    // Java Beans
    //
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Reads the resource type's name, so this needs a resource type to be set.
        sb.append("Action: ")
            .append(getName()).append(" (resource type: ")
            .append(getResourceType().getName()).append(")");
        return sb.toString();
    }
    
    // Compares ids through ObjectUtils.equals, which treats two null ids as equal and a null id
    // against a non-null one as unequal.
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Action)) {
            return false;
        }
        
        Action other = (Action) obj;
        return (ObjectUtils.equals(this.id, other.id));
    }
    
    @Override
    public int hashCode() {
        return this.id.hashCode();
    }
    
    // The predicates are case-sensitive text tests on the name: "View Resources" is a read action,
    // "view resources" is not.
    public boolean isRead() {
        return getName().startsWith("View");
    }
    
    // Only the exact name "Edit Basic Settings" counts as a write; "Edit Teams" does not.
    public boolean isWrite() {
        return getName().equals("Edit Basic Settings");
    }
    
    public boolean isExecute() {
        return getName().startsWith("Execute");
    }
    
    // "Create Component" passes here, while "Create Component From Template" fails here and passes
    // isCreateFromTemplate, so the two predicates never both hold for one name.
    public boolean isCreate() {
        String name = getName();
        return name.startsWith("Create")
                && !name.endsWith("From Template");
    }
    
    public boolean isCreateFromTemplate() {
        String name = getName();
        return name.startsWith("Create")
                && name.endsWith("From Template");
    }
    
    public boolean isManageTeams() {
        return getName().equals("Manage Teams");
    }
}
