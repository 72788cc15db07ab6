/*
 * Holds one persistent entry in a property definition's allowed-value list: a value with an
 * optional display label, owned by a single PropDef. Each instance gets a fresh id when created
 * and has no setters, so changing an entry means removing it and adding a new one through PropDef.
 */
package com.torrotix.air.property.prop_def;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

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
@Table(name = "ps_prop_def_allowed_value")
public class PropDefAllowedValue extends AbstractEntity<UUID> {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;
    
    /**
     * This mapping writes nothing. The owning PropDef's ordered collection fills prop_def_id.
     */
    @NotNull
    @ManyToOne(optional = false)
    @JoinColumn(name = "prop_def_id", insertable = false, updatable = false, nullable = false)
    private PropDef propDef;
    
    @NotNull
    @Column(name = "value")
    @Length(min=1, max=4000)
    private String value;
    
    @Column(name = "label")
    @Length(max=256)
    private String label;
    
    protected PropDefAllowedValue() {
        // Do nothing and let hibernate populate the object.
    }
    
    /**
     * The value is stored as given. The one-to-4000 character limits apply only through bean
     * validation.
     */
    public PropDefAllowedValue(PropDef propDef, String value, String label) {
        this.id = IDGenerator.createID();
        this.propDef = propDef;
        this.value = value;
        this.label = label;
    }

    @Override
    public UUID getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
    
    public String getLabel() {
        return label;
    }
}
