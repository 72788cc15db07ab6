package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

import java.util.Objects;

/**
 * One Java home found in an agent's Java home directory: its name in that directory, its vendor
 * and version when known, and whether the agent can run on it.
 */
public class JavaHomeInfo
        extends JavaVendorInfo<JavaHomeInfo> {

    // ===== instance data =====
    private String name;
    private boolean usable;

    // ===== public methods =====
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isUsable() {
        return usable;
    }

    public void setUsable(boolean usable) {
        this.usable = usable;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof JavaHomeInfo)) {
            return false;
        }
        JavaHomeInfo other = (JavaHomeInfo) obj;
        return usable == other.usable
                && Objects.equals(name, other.name)
                && Objects.equals(vendor, other.vendor)
                && Objects.equals(version, other.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, vendor, version, usable);
    }

    @Override
    public String toString() {
        return String.format("{name=[%s] vendor=[%s] version=[%s] usable=%s}",
                name, vendor, version, usable);
    }
}
