/*
 * Wraps a PropValue and exposes only its getters, so holders can read a value (plain, raw or
 * masked) but not change it. Two wrappers are equal when their delegates' ids are equal.
 */
package com.torrotix.air.property.prop_value;

import java.util.UUID;

public class ReadOnlyPropValue {
    
    private PropValue delegate; 

    public ReadOnlyPropValue(PropValue delegate) {
        this.delegate = delegate;
        // Throwing here means no instance ever wraps null, so every getter can call the delegate
        // directly.
        if (delegate == null) {
            throw new NullPointerException();
        }
    }
    
    public UUID getId() {
        return delegate.getId();
    }

    public String getDescription() {
        return delegate.getDescription();
    }
    
    public String getLabel() {
        return delegate.getLabel();
    }

    public String getName() {
        return delegate.getName();
    }
    
    public String getRawValue() {
        return delegate.getRawValue();
    }
    
    public String getSafeValue() {
        return delegate.getSafeValue();
    }

    public String getValue() {
        return delegate.getValue();
    }

    public boolean isSecure() {
        return delegate.isSecure();
    }
    
    public boolean isUsingDefault() {
        return delegate.isUsingDefault();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ReadOnlyPropValue) {
            // Wrappers around distinct PropValue objects that have the same id are equal.
            return this.getId().equals(((ReadOnlyPropValue) obj).getId());
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        return delegate.hashCode();
    }

}
