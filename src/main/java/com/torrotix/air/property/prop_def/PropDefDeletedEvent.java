/*
 * Sent when a property definition is removed from a sheet definition, so that the sheets
 * following that definition drop the property's value. Typed by its class name.
 */
package com.torrotix.air.property.prop_def;

public class PropDefDeletedEvent extends AbstractPropDefEvent {
    private static final long serialVersionUID = 1L;

    public PropDefDeletedEvent(PropDef propDef) {
        super(propDef);
        PropDefEventSupport.storeIdentity(this);
    }
}
