/*
 * Sent when a property definition is added to a sheet definition, so that the sheets following
 * that definition get the new property's default value. Typed by its class name.
 */
package com.torrotix.air.property.prop_def;

public class PropDefCreatedEvent extends AbstractPropDefEvent {
    private static final long serialVersionUID = 1L;

    private static final String DEFAULT_VALUE = "defaultValue";
    private static final String SECURE = "secure";

    public PropDefCreatedEvent(PropDef propDef) {
        super(propDef);
        PropDefEventSupport.storeIdentity(this);
        PropDefEventSupport.put(this, DEFAULT_VALUE, propDef.getDefaultValue());
        PropDefEventSupport.put(this, SECURE, Boolean.toString(propDef.isSecure()));
    }

    /**
     * @return the new definition's default value, or null
     */
    public String getDefaultValue() {
        return getString(DEFAULT_VALUE);
    }

    public boolean isSecure() {
        return Boolean.parseBoolean(getString(SECURE));
    }
}
