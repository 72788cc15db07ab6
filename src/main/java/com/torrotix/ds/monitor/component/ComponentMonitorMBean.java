/*
 * Management interface for ComponentMonitor: each getter is a read-only JMX attribute.
 */
package com.torrotix.ds.monitor.component;

import java.util.UUID;

public interface ComponentMonitorMBean {
    public UUID getComponentId();
    public String getComponentName();
    public long getPreviousVersionSizeInBytes();
    public long getLatestVersionSizeInBytes();
    public long getAverageVersionSizeInBytes();
}
