/*
 * A VersionMapping that is not stored: it just wraps the chosen version, as built for a new request
 * before the request records its own mappings. Equal when the versions are equal.
 */
package com.torrotix.ds.subsys.deploy.config;

import java.util.Objects;

public class VersionMappingImpl implements VersionMapping {

    private final Version componentVersion;

    public VersionMappingImpl(Version componentVersion) {
        this.componentVersion = Objects.requireNonNull(componentVersion, "componentVersion");
    }

    @Override
    public Version getComponentVersion() {
        return componentVersion;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof VersionMappingImpl
                && componentVersion.equals(((VersionMappingImpl) obj).componentVersion);
    }

    @Override
    public int hashCode() {
        return componentVersion.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + componentVersion + "]";
    }
}
