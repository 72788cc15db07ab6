/*
 * Stores one name/value pair belonging to a SecurityUser as a row of its own table. The table
 * allows each name only once per user. Because the constructor and accessors are protected,
 * SecurityUser.setPropertyValue is the path that creates, updates and removes these rows, and
 * getProperties reads them into a map.
 */
package com.torrotix.security;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

@Entity
@Table(name = "sec_user_property"
    , uniqueConstraints = { @UniqueConstraint(columnNames = { "name", "sec_user_id" }) } )
public class SecurityUserProperty extends AbstractEntity<String> {
    private static final long serialVersionUID = -525993879861616153L;

    @Id
    @Column(name = "id")
    private String id;

    @NotNull
    @Column(name = "name")
    private String name;

    @NotNull
    @Column(name = "value")
    private String value;

    // Owning side of SecurityUser's userProperties list; the sec_user_id column is written from
    // this field.
    @NotNull
    @ManyToOne
    @JoinColumn(name = "sec_user_id")
    private SecurityUser user;

    protected SecurityUserProperty() {
    }

    // Generates a fresh id and stores name and value as given, with no null checks here.
    protected SecurityUserProperty(SecurityUser user, String name, String value) {
        this.id = IDGenerator.createID().toString();
        this.name = name;
        this.value = value;
        this.user = user;
    }

    @Override
    public String getId() {
        return id;
    }

    protected String getName() {
        return name;
    }

    protected String getValue() {
        return value;
    }

    protected void setValue(String value) {
        this.value = value;
    }
}
