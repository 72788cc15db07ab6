/*
 * Gives every caller the same process-wide ServerLoggingInfo, created once at class
 * initialization, through INSTANCE.
 */
package com.torrotix.container.tomcat;

public class ServerLoggingInfoLookup {
    private static final ServerLoggingInfo config;

    static {
        config = new ServerLoggingInfo();
    }

    public static final ServerLoggingInfoLookup INSTANCE = new ServerLoggingInfoLookup();

    public ServerLoggingInfo get() {
        return config;
    }
}
