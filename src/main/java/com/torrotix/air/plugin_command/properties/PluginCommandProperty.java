/*
 * Describes one property a plugin command accepts: its name, whether it is required, an optional
 * list of allowed select values, and an extension. Equality and hashing reflect over every field,
 * while apiEquals compares only the required flag, the set of allowed value strings and the
 * extension, ignoring the name.
 */
package com.torrotix.air.plugin_command.properties;

import com.torrotix.air.plugin_command.Extensible;
import com.torrotix.air.plugin_command.Extension;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class PluginCommandProperty implements Extensible {

    private String name;
    private boolean required;
    /**
     * May be null until addAllowedValue creates it.
     */
    private List<SelectValue> allowedValues;
    private Extension extension;

    public PluginCommandProperty(String name, boolean required, List<SelectValue> allowedValues) {
        this.name = name;
        this.required = required;
        this.allowedValues = allowedValues;
    }

    public String getName() {
        return name;
    }

    public boolean isRequired() {
        return required;
    }

    /**
     * Skips a value already in the list as judged by SelectValue.equals.
     */
    public void addAllowedValue(SelectValue value) {
        if (this.allowedValues == null) {
            this.allowedValues = new ArrayList<SelectValue>();
        }
        if (!this.allowedValues.contains(value)) {
            this.allowedValues.add(value);
        }
    }

    /**
     * May return null, and returns the backing list rather than a copy.
     */
    public List<SelectValue> getAllowedValues() {
        return this.allowedValues;
    }

    @Override
    public Extension getExtension() {
        return extension;
    }

    @Override
    public void setExtension(Extension extension) {
        this.extension = extension;
    }

    @Override
    public String toString() {
        return new StringBuilder()
        .append("PluginProperty(")
        .append(name)
        .append(", ")
        .append(required)
        .append(")")
        .toString();
    }

    @Override
    public boolean equals(Object o) {
        // Reflection compares every non-transient field, including name, the allowed-values list
        // in order, and the extension.
        return EqualsBuilder.reflectionEquals(this, o);
    }

    @Override
    public int hashCode() {
        // Uses the same reflected fields as equals, so equal objects hash alike.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    /**
     * Allowed values compare as sets of their string values, so [a, b] and [b, a, a] are equal;
     * the name is not compared.
     */
    public boolean apiEquals(PluginCommandProperty that) {
        boolean result = (this.isRequired() == that.isRequired());
        // Exactly one side having no list makes the result false; both null passes.
        if (that.allowedValues == null && this.allowedValues != null
                || that.allowedValues != null && this.allowedValues == null) {
            result = false;
        }
        if (result && that.allowedValues != null && this.allowedValues != null) {
            Set<String> thisValues = new HashSet<String>();
            for (SelectValue val : this.allowedValues) {
                thisValues.add(val.getValue());
            }
            Set<String> thatValues = new HashSet<String>();
            for (SelectValue val : that.allowedValues) {
                thatValues.add(val.getValue());
            }
            result = thisValues.equals(thatValues);
        }
        // The extension is compared only when this side has one; otherwise that side's extension
        // is not examined.
        if (result && this.extension != null) {
            result = this.extension.apiEquals(that.extension);
        }
        return result;
    }
}
