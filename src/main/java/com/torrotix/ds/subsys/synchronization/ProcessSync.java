/*
 * Hibernate entity for one row of the ds_sync table: a named lock with a locked flag and an
 * optional free-form string value. The name is the primary key, so there is at most one row per
 * lock name. Only the locked flag and the value can change after construction.
 */
package com.torrotix.ds.subsys.synchronization;

import com.torrotix.commons.util.Check;
import com.torrotix.ds.util.Validate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "ds_sync")
public class ProcessSync {

    @Id
    @Column(name = "name")
    private String name;

    /**
     * Stored through Hibernate's yes_no type, as a character flag rather than a numeric boolean.
     */
    @Type(type = "yes_no")
    @Column(name = "locked")
    private boolean locked;

    @Column(name = "value")
    private String value;

    
    /**
     * Hibernate constructor
     */
    protected ProcessSync() {
    }
    
    /**
     * Constructor for a named lock
     * @param name the name of the lock
     * @param locked the value to set
     * @param value to set optional nullable value field
     */
    protected ProcessSync(String name, boolean locked, String value) {
        // The name becomes the primary key, so null is rejected and names with control characters
        // are refused before the entity is built.
        Check.nonNull(name, "name");
        Validate.checkStringForControlCharacters(name);
        this.name = name;
        this.locked = locked;
        // May be null; the column is optional.
        this.value = value;
    }
    
    
    /**
     * @return locked
     */
    public boolean getLocked() {
        return locked;
    }
    
    /**
     * @param locked the value to set
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * returns the value field.
     *
     * @return Value in the optional value field
     */
    public String getValue() {
        return value;
    }

    /**
    * sets the value field.
     *
    * @param value value to be written in the field.
    */
    public void setValue(String value){
        this.value = value;
    }
}
