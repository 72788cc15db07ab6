/*
 * Management interface for ApplicationMonitor: each getter is a read-only JMX attribute.
 */
package com.torrotix.ds.monitor.application;

import java.util.UUID;

public interface ApplicationMonitorMBean {
    public String getApplicationName();
    public UUID getApplicationId();
    public long getPreviousSuccessfulDeploymentDurationInMS();
    public long getLatestSuccessfulDeploymentDurationInMS();
    public long getAverageSuccessfulDeploymentDurationInMS();
}
