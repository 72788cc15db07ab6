/*
 * An inventory change a deployment makes on one resource: the component process that runs there,
 * its component, the version and the inventory status added or removed. The status, version and
 * change type are null when only the resource and process are known (a process step outside any
 * version iteration). Immutable; toString names all parts by id, so equal changes print alike,
 * which callers use to drop duplicates.
 */
package com.torrotix.ds.subsys.deploy.inventory;

import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.resource.domain.Resource;

import java.util.Objects;

public class ResourceInventoryChange implements InventoryChange {

    private final Resource resource;
    private final ComponentProcess componentProcess;
    private final Component component;
    private final Status status;
    private final Version version;
    private final ChangeType changeType;

    public ResourceInventoryChange(Resource resource, ComponentProcess componentProcess,
            Component component, Status status, Version version, ChangeType changeType) {
        this.resource = Objects.requireNonNull(resource, "resource");
        this.componentProcess = componentProcess;
        this.component = Objects.requireNonNull(component, "component");
        this.status = status;
        this.version = version;
        this.changeType = changeType;
    }

    public Resource getResource() {
        return resource;
    }

    public ComponentProcess getComponentProcess() {
        return componentProcess;
    }

    @Override
    public Component getComponent() {
        return component;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public Version getVersion() {
        return version;
    }

    @Override
    public ChangeType getChangeType() {
        return changeType;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ResourceInventoryChange)) {
            return false;
        }
        return toString().equals(obj.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return String.format("%s{resource=%s, process=%s, component=%s, status=%s, version=%s, change=%s}",
            getClass().getSimpleName(),
            resource.getId(),
            componentProcess == null ? null : componentProcess.getId(),
            component.getId(),
            status == null ? null : status.getName(),
            version == null ? null : version.getId(),
            changeType);
    }
}
