/*
 * Key naming a component (by name) and a version of a versioned property path tied to it, where -1
 * stands for the latest version. Immutable value object; equal when name and version are equal.
 */
package com.torrotix.ds.subsys.deploy.config;

import java.util.Objects;

public class ComponentVersionKey {

    private final String componentName;
    private final int version;

    public ComponentVersionKey(String componentName, int version) {
        this.componentName = Objects.requireNonNull(componentName, "componentName");
        this.version = version;
    }

    public String getComponentName() {
        return componentName;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ComponentVersionKey)) {
            return false;
        }
        ComponentVersionKey other = (ComponentVersionKey) obj;
        return version == other.version && componentName.equals(other.componentName);
    }

    @Override
    public int hashCode() {
        return 31 * componentName.hashCode() + version;
    }

    @Override
    public String toString() {
        return componentName + "@" + version;
    }
}
