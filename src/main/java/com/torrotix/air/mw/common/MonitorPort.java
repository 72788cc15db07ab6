package com.torrotix.air.mw.common;

/**
 * Monitor implements this interface so PORT_PROPERTY can be used unqualified when building the
 * worker's -D option.
 */
public interface MonitorPort {
    /**
     * The property name of the property used to communicate the port number the worker
     * should use to communicate to the monitor.
     */
    public static final String PORT_PROPERTY = "com.torrotix." + "air.mw.common.Monitor.port";
}
