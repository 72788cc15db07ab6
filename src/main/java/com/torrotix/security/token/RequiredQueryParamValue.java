/*
 * One query parameter value an auth token rule requires: a request matching the rule must give the
 * parameter exactly once, and only with exactly this value.
 */
package com.torrotix.security.token;

import java.util.Objects;

public class RequiredQueryParamValue {

    private final String name;
    private final String value;

    /**
     * @param name the query parameter name
     * @param value the only value allowed for it
     */
    public RequiredQueryParamValue(String name, String value) {
        this.name = Objects.requireNonNull(name, "name");
        this.value = Objects.requireNonNull(value, "value");
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RequiredQueryParamValue)) {
            return false;
        }
        RequiredQueryParamValue other = (RequiredQueryParamValue) obj;
        return name.equals(other.name) && value.equals(other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value);
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
