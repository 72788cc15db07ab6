/*
 * One appearance of a z/OS artifact in a component version: the version and the deploy action
 * (ADD or DELETE) its metadata gives the artifact there.
 */
package com.torrotix.ds.zos;

import com.torrotix.ds.subsys.deploy.config.Version;

public class ZosVersionItem {

    private final Version version;
    private final String action;

    public ZosVersionItem(Version version, String action) {
        this.version = version;
        this.action = action;
    }

    public Version getVersion() {
        return version;
    }

    public String getAction() {
        return action;
    }
}
