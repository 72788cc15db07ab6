package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

/**
 * Base of the infos of one Java (AgentJavaInfo, JavaHomeInfo): its vendor and version, each
 * null when it could not be detected.
 */
public abstract class JavaVendorInfo<T extends JavaVendorInfo<T>>
        extends CloneableInfo<T> {

    protected String vendor;
    protected String version;

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
