/*
 * Sent when a property definition's default value changes, so that sheets still holding the old
 * default (or nothing) move to the new one. Typed by its class name.
 */
package com.torrotix.air.property.prop_def;

public class PropDefDefaultValueEvent extends AbstractPropDefEvent {
    private static final long serialVersionUID = 1L;

    private static final String OLD_VALUE = "oldValue";
    private static final String NEW_VALUE = "newValue";
    private static final String SECURE = "secure";
    private static final String REQUIRED = "required";

    public PropDefDefaultValueEvent(PropDef propDef, String oldValue, String newValue) {
        super(propDef);
        PropDefEventSupport.storeIdentity(this);
        PropDefEventSupport.put(this, OLD_VALUE, oldValue);
        PropDefEventSupport.put(this, NEW_VALUE, newValue);
        PropDefEventSupport.put(this, SECURE, Boolean.toString(propDef.isSecure()));
        PropDefEventSupport.put(this, REQUIRED, Boolean.toString(propDef.isRequired()));
    }

    public String getOldValue() {
        return getString(OLD_VALUE);
    }

    public String getNewValue() {
        return getString(NEW_VALUE);
    }

    public boolean isSecure() {
        return Boolean.parseBoolean(getString(SECURE));
    }

    public boolean isRequired() {
        return Boolean.parseBoolean(getString(REQUIRED));
    }
}
