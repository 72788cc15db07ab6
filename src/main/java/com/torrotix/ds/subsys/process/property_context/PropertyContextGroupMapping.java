/*
 * Persists one mapping of a prefix onto a prop sheet within a PropertyContext. The public
 * constructor stores a versioned sheet only as the string form of a Handle, and an unversioned
 * sheet only as a direct reference, so exactly one of the two fields is set. getPropSheet resolves
 * whichever field is present. Each mapping's order is taken from the context's getNextMappingIndex
 * when it is built, and the factory reads mappings back sorted by that value.
 */
package com.torrotix.ds.subsys.process.property_context;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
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
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Entity
@Table(name = "rt_property_context_group_map")
public class PropertyContextGroupMapping extends AbstractEntity<UUID> {

    private static final long serialVersionUID = 6155534141164385597L;

    @Id
    @Column(name = "id")
    @Type(type="uuid-char")
    private UUID id;

    /**
     * updatable = false means later updates of this row never change which context owns it.
     */
    @NotNull
    @ManyToOne
    @JoinColumn(name = "property_context_id", updatable = false)
    private PropertyContext propertyContext;

    @NotNull
    @Column(name = "prefix")
    @Length(min = 1, max = 255)
    private String prefix;

    @NotNull
    @Column(name = "index_order")
    private long order;

    @ManyToOne
    @JoinColumn(name = "prop_sheet_id")
    private PropSheet propSheet;

    /**
     * Holds Handle.toString output for a versioned sheet; it is null when propSheet is set
     * directly.
     */
    @Column(name = "prop_sheet_handle")
    @Length(max = 255)
    private String propSheetHandleString;

    /**
     * No-argument constructor for the persistence layer; it leaves every field unset.
     */
    protected PropertyContextGroupMapping() {
    }

    /**
     * Both propertyContext and propSheet must be non-null, because the constructor calls
     * isVersioned on the sheet and getNextMappingIndex on the context.
     */
    public PropertyContextGroupMapping(PropertyContext propertyContext, String prefix, PropSheet propSheet) {
        this.id = IDGenerator.createID();
        this.propertyContext = propertyContext;
        this.prefix = prefix;
        // A versioned sheet is kept only by handle, so its join column stays null and later reads
        // go through the registry.
        if (propSheet.isVersioned()) {
            this.propSheetHandleString = new Handle(propSheet).toString();
        }
        else {
            this.propSheet = propSheet;
        }
        // This runs after the context field is set. Each new mapping takes the context's next
        // index, which fixes its position in the factory's ordered query.
        this.order = this.propertyContext.getNextMappingIndex();
    }

    @Override
    public UUID getId() {
        return id;
    }

    public PropertyContext getPropertyContext() {
        return propertyContext;
    }

    public String getPrefix() {
        return prefix;
    }

    // Checks only the unversioned PropSheet field, without resolving a handle
    public boolean isPropSheetNull() {
        return this.propSheet == null;
    }

    // Deals with both the PropSheet field and the handle.
    public PropSheet getPropSheet() {
        PropSheet result = null;
        if (this.propSheet != null) {
            result = this.propSheet;
        }
        else if (this.propSheetHandleString != null) {
            Handle propSheetHandle = new Handle(this.propSheetHandleString);
            // Each call parses the stored string again and asks the registered factory for the
            // sheet, so nothing is cached on this object. The method returns null when neither
            // field is set.
            result = PropSheetFactoryRegistry.getFactory().getPropSheetForHandle(propSheetHandle);
        }
        return result;
    }

    public Handle getPropSheetHandle() {
        Handle result = null;
        if (this.propSheetHandleString != null) {
            result = new Handle(this.propSheetHandleString);
        }
        return result;
    }

    /**
     * Only replaces an existing handle, and only with one of the same path, such as another
     * version of the same sheet. The checks run in order, so an unversioned mapping throws even
     * when handle is null; otherwise a null handle or a different path throws.
     */
    public void setPropSheetHandle(Handle handle) {
        Handle existingHandle = this.getPropSheetHandle();
        if (existingHandle == null) {
            throw new RuntimeException("Cannot set a handle on a PropertyContextGroupMapping which"
                    + " is set to an unversioned PropSheet.");
        }
        if (handle == null) {
            throw new IllegalArgumentException("Cannot set a null handle.");
        }
        if (!StringUtils.equals(handle.getPath(), existingHandle.getPath())) {
            throw new IllegalArgumentException("Cannot set a handle for a PropSheet which has a"
                    + " different path than the existing PropSheet.");
        }
        this.propSheetHandleString = handle.toString();
    }
}
