package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

import java.util.Objects;

/**
 * The Java an agent runs with or is configured to run with: its home directory and, when known,
 * its vendor and version.
 */
public class AgentJavaInfo
        extends JavaVendorInfo<AgentJavaInfo> {

    // ===== instance data =====
    /**
     * Required on the wire; vendor and version may be null when they could not be detected.
     */
    private String home;

    // ===== public methods =====
    public String getHome() {
        return home;
    }

    public void setHome(String home) {
        this.home = home;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AgentJavaInfo)) {
            return false;
        }
        AgentJavaInfo other = (AgentJavaInfo) obj;
        return Objects.equals(home, other.home)
                && Objects.equals(vendor, other.vendor)
                && Objects.equals(version, other.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(home, vendor, version);
    }

    @Override
    public String toString() {
        return String.format("{home=[%s] vendor=[%s] version=[%s]}", home, vendor, version);
    }
}
