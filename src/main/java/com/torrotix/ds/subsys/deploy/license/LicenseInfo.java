/*
 * One row of license usage for display: the label is copied from the feature reference's display
 * name at construction, alongside the type, capacity and used counts.
 */
package com.torrotix.ds.subsys.deploy.license;

public class LicenseInfo {
    String label;
    String type;
    long   capacity;
    long   used;

    public LicenseInfo(FeatureReference ref, String type, long capacity, long used) {
        this.label = ref.getDisplayName();
        this.type = type;
        this.capacity = capacity;
        this.used = used;
    }

    public String getLabel() { return label; }
    public String getType() { return type; }
    public long getCapacity() { return capacity; }
    public long getUsed() { return used; }

}
