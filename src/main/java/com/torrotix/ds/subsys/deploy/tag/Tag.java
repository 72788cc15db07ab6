/*
 * Hibernate entity for a tag: a named, colored label for objects of one type (Agent, Application,
 * Component, Resource, ...). The type is stored by its simple class name, with template types
 * folded into their base type by TagFactory, and names are unique within a type. Identity rests on
 * the generated id; tags sort by name, case-insensitively.
 */
package com.torrotix.ds.subsys.deploy.tag;

import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Entity
@Table(name="ds_tag",
    uniqueConstraints=@UniqueConstraint(columnNames={"object_type", "name"}))
public class Tag extends AbstractEntity<UUID> implements Comparable<Tag> {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    private UUID id;

    @NotNull
    @Column(name="name")
    @Length(min=1, max=255)
    private String name;

    @Column(name="color")
    @Length(max=10)
    private String color;

    @Column(name="description")
    @Length(max=255)
    private String description;

    @NotNull
    @Column(name="object_type", updatable=false)
    @Length(min=1, max=255)
    private String objectType;

    /**
     * For Hibernate.
     */
    protected Tag() {
    }

    protected Tag(String objectType, String name) {
        this.id = IDGenerator.createID();
        this.objectType = objectType;
        setName(name);
    }

    @Override
    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Stored trimmed; an empty name or one with control characters is refused.
     */
    public void setName(String name) {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("A tag needs a name");
        }
        Validate.checkStringForControlCharacters(name);
        this.name = name.trim();
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The simple class name of the type of object this tag labels.
     */
    public String getObjectTypeName() {
        return objectType;
    }

    @Override
    public int compareTo(Tag other) {
        int result = String.CASE_INSENSITIVE_ORDER.compare(name, other.name);
        if (result == 0) {
            result = id.compareTo(other.id);
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Tag)) {
            return false;
        }
        return getId() != null && getId().equals(((Tag) obj).getId());
    }

    @Override
    public int hashCode() {
        return getId() == null ? 0 : getId().hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + getId() + "[" + objectType + ":" + name + "]";
    }
}
