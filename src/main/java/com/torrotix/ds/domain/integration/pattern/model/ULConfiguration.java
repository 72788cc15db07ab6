/*
 * A configuration of a landscaper blueprint for one cloud project: its id, name, description,
 * version and location as the provider reports them. Immutable.
 */
package com.torrotix.ds.domain.integration.pattern.model;

import java.util.Objects;

/**
 * Holds five constructor values unchanged with getters; unlike ULBlueprint it has no provider id
 * and no JSON form. Equality and the hash code cover all five fields.
 */
public class ULConfiguration {

    private final String id;
    private final String name;
    private final String description;
    private final String version;
    private final String location;

    /**
     * No argument is checked; any may be null.
     */
    public ULConfiguration(String id, String name, String description, String version, String location) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.version = version;
        this.location = location;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getVersion() {
        return version;
    }

    public String getLocation() {
        return location;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ULConfiguration)) {
            return false;
        }
        ULConfiguration other = (ULConfiguration) obj;
        // Objects.equals makes each comparison null-safe, with two nulls counting as equal.
        return Objects.equals(id, other.id) &&
                Objects.equals(name, other.name) &&
                Objects.equals(description, other.description) &&
                Objects.equals(version, other.version) &&
                Objects.equals(location, other.location);
    }

    @Override
    public int hashCode() {
        // Same five fields as equals, so equal configurations hash alike.
        return Objects.hash(id, name, description, version, location);
    }

    @Override
    public String toString() {
        // Description and location are left out, so unequal configurations can print the same.
        return getClass().getSimpleName() + "[" + id + ", " + name + ", " + version + "]";
    }
}
