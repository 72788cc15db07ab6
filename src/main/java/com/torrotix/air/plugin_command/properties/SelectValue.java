/*
 * Holds one choice of a select property: the stored value and its display label, both fixed at
 * construction and either of them possibly null.
 */
package com.torrotix.air.plugin_command.properties;

import java.util.Objects;

/**
 * One allowed value of a select property: the value stored and the label shown for it.
 */
public class SelectValue {
    private final String label;
    private final String value;

    public SelectValue(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    /**
     * Two values are equal only when both label and value match, null-safely. So ("A", "a") and
     * ("B", "a") differ, and hashCode agrees with this.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SelectValue)) {
            return false;
        }
        SelectValue other = (SelectValue) obj;
        return Objects.equals(label, other.label) && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(label, value);
    }

    @Override
    public String toString() {
        return "SelectValue[label=" + label + ", value=" + value + "]";
    }
}
