/*
 * Immutable value describing one Java installation: its name, a location, the JDK home used to run
 * Java, optional vendor and version, and whether it is usable. The two converters copy chosen
 * fields into agent protocol messages and leave absent Optionals unset.
 */
package com.torrotix.air.agent.javahome;

import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentJavaInfo;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.JavaHomeInfo;

import java.nio.file.Path;
import java.util.Optional;

public class JavaHome {
    private final String name;
    private final Path location;
    private final Path home;
    private final Optional<String> vendor;
    private final Optional<String> version;
    private final boolean usable;

    /**
     * Each getClass() call throws NullPointerException on a null argument, so every reference
     * field is non-null after construction; usable is a primitive and needs no check.
     */
    public JavaHome(String name, Path location, Path home, Optional<String> vendor, Optional<String> version,
                    boolean usable) {
        this.name = name;
        name.getClass();
        this.location = location;
        location.getClass();
        this.home = home;
        home.getClass();
        this.vendor = vendor;
        vendor.getClass();
        this.version = version;
        version.getClass();
        this.usable = usable;
    }

    public String getName() {
        return name;
    }

    public Path getLocation() {
        return location;
    }

    /**
     * Returns the Java home location of the JDK.
     *
     * @return JDK location (not {@code null})
     */
    public Path getHome() {
        return home;
    }

    public Optional<String> getVendor() {
        return vendor;
    }

    public Optional<String> getVersion() {
        return version;
    }

    public boolean isUsable() {
        return usable;
    }

    @Override
    public String toString() {
        // The home is printed relative to the location, so location /opt/jdk with home
        // /opt/jdk/Contents/Home prints Contents/Home; a missing vendor or version prints as
        // unknown.
        return String.format("%s{name=[%s] location=[%s] home=[%s] vendor=[%s] version=[%s] usable=%s}",
                getClass().getSimpleName(), getName(), getLocation(), getLocation().relativize(getHome()),
                getVendor().orElse("unknown"), getVersion().orElse("unknown"),
                Boolean.valueOf(isUsable()));
    }

    /**
     * Carries only home, vendor and version; name and usable are not sent.
     */
    public AgentJavaInfo toAgentJavaInfo() {
        AgentJavaInfo info = new AgentJavaInfo();
        info.setHome(getHome().toString());
        getVendor().ifPresent(info::setVendor);
        getVersion().ifPresent(info::setVersion);
        return info;
    }

    /**
     * Carries name, vendor, version and usable, but not the home path.
     */
    public JavaHomeInfo toJavaHomeInfo() {
        JavaHomeInfo info = new JavaHomeInfo();
        info.setName(getName());
        getVendor().ifPresent(info::setVendor);
        getVersion().ifPresent(info::setVersion);
        info.setUsable(isUsable());
        return info;
    }
}
