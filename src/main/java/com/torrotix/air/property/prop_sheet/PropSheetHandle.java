/*
 * Persists a link between a property sheet definition and a version-control handle in table
 * ps_prop_sheet_handle. The handle is stored in its string form and rebuilt on each getHandle
 * call. Identity rests solely on a UUID generated at construction.
 */
package com.torrotix.air.property.prop_sheet;

import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.vc.Handle;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "ps_prop_sheet_handle")
public class PropSheetHandle extends AbstractEntity<UUID> {

    private static final long serialVersionUID = -6676786342302221908L;

    public static final String PROP_SHEET_SEPARATOR = "/";
    
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    @Column(name = "prop_sheet_handle")
    private String handleString;
    
    @ManyToOne
    @JoinColumn(name = "prop_sheet_def_id")
    private PropSheetDef propSheetDef;

    protected PropSheetHandle() {
        // protected no-arg constructor for persistence purposes.
    }

    /**
     * Assigns a fresh id immediately, so equality and hashing work before the entity is saved.
     */
    public PropSheetHandle(PropSheetDef propSheetDef, Handle handle) {
        this.id = IDGenerator.createID();
        this.propSheetDef = propSheetDef;
        this.handleString = handle.toString();
    }

    @Override
    public UUID getId() {
        return this.id;
    }
    
    public Handle getHandle() {
        // Builds a new Handle from the stored string on every call.
        return new Handle(handleString);
    }
    
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        
        if (obj instanceof PropSheetHandle) {
            PropSheetHandle other = (PropSheetHandle) obj;
            // Equality uses only the id, so two links to the same definition and handle with
            // different ids are unequal.
            result = other.getId().equals(this.getId());
        }
        
        return result;
    }
    
    @Override
    public int hashCode() {
        final int PRIME = 31;
        int hash = 1;
        hash = hash * PRIME + getClass().hashCode();
        hash = hash * PRIME + getId().hashCode();
        return hash;
    }
    
    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + getId();
    }

}
