package com.torrotix.air.plugin.server.ext;

import com.torrotix.air.plugin_command.properties.SelectValue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Metadata holder class for a property of a property group.
 * 
 */
public class PropertyGroupProperty {
    private String name;
    private boolean required;
    private List<SelectValue> allowedValues;
    private PropertyGroupPropertyUI propertyUI;
    
    /**
     * The list is stored as given, so later changes by the caller show here. It may be null until
     * addAllowedValue first runs.
     */
    public PropertyGroupProperty(String name, boolean required, List<SelectValue> allowedValues) {
        this.name = name;
        this.required = required;
        this.allowedValues = allowedValues;
    }

    public String getName() {
        return this.name;
    }

    public boolean isRequired() {
        return required;
    }

    public List<SelectValue> getAllowedValues() {
        return allowedValues;
    }
    
    public PropertyGroupPropertyUI getPropertyUI() {
        return this.propertyUI;
    }

    public void setPropertyUI(PropertyGroupPropertyUI propertyUI) {
        this.propertyUI = propertyUI;
    }

    @Override
    public String toString() {
        return "PluginProperty(" + name + ", " + required + ")";
    }
    
    /**
     * Skips a value the list already contains, judged by SelectValue.equals. A null list is
     * replaced by a new ArrayList on the first add.
     */
    public void addAllowedValue(SelectValue value) {
        if (this.allowedValues == null) {
            // create the list
            this.allowedValues = new ArrayList<SelectValue>();
        }
        if (!this.allowedValues.contains(value)) {
            this.allowedValues.add(value);
        }
    }

    /**
     * Reflection compares every field, including propertyUI and the order of allowedValues.
     */
    @Override
    public boolean equals(Object obj) {
        return EqualsBuilder.reflectionEquals(this, obj);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }
    
    /**
     * Ignores name and compares allowed values as sets of their value strings, so order,
     * duplicates and other SelectValue fields don't count. The UI is compared only through its own
     * apiEquals, so a missing UI on either side counts as equal, and the check stops at the first
     * mismatch.
     */
    public boolean apiEquals(PropertyGroupProperty that) {
        boolean result = isRequired() == that.isRequired();
        if (result) {
            // get allowed values
            Set<String> thisValues = new HashSet<String>();
            for (SelectValue val : this.allowedValues != null ? this.allowedValues : new ArrayList<SelectValue>()) {
                thisValues.add(val.getValue());
            }
            
            Set<String> thatValues = new HashSet<String>();
            for (SelectValue val : that.allowedValues != null ? that.allowedValues : new ArrayList<SelectValue>()) {
                thatValues.add(val.getValue());
            }
            
            result = thisValues.equals(thatValues);
        }
        if (result) {
            // check the property UI
            result = propertyUI == null || propertyUI.apiEquals(that.propertyUI);
        }
        
        return result;
    }
}
