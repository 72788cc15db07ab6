/*
 * A 4.7 status plugin: its name and the inventory and version statuses it declares, kept in the
 * order they were read. A status whose name is already present replaces the earlier one.
 */
package com.torrotix.ds.upgrade.upgrade47;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StatusPlugin47 {

    private final String name;
    private final Map<String, Status47> inventoryStatuses = new LinkedHashMap<>();
    private final Map<String, Status47> versionStatuses = new LinkedHashMap<>();

    public StatusPlugin47(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addInventoryStatus(Status47 status) {
        inventoryStatuses.put(status.getName(), status);
    }

    public void addVersionStatus(Status47 status) {
        versionStatuses.put(status.getName(), status);
    }

    public List<Status47> getInventoryStatusList() {
        return Collections.unmodifiableList(new ArrayList<>(inventoryStatuses.values()));
    }

    public List<Status47> getVersionStatusList() {
        return Collections.unmodifiableList(new ArrayList<>(versionStatuses.values()));
    }

    public Status47 getInventoryStatus(String statusName) {
        return inventoryStatuses.get(statusName);
    }

    public Status47 getVersionStatus(String statusName) {
        return versionStatuses.get(statusName);
    }
}
