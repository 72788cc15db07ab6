/*
 * Management interface for ComponentSummaryMonitor: each getter is a read-only JMX attribute.
 */
package com.torrotix.ds.monitor.component.summary;

public interface ComponentSummaryMonitorMBean {
    public long getTotalComponentCount();
    public long getFailedImportComponentCount();
    public long getImportingComponentCount();
    public long getNoVersionComponentCount();
    public long getOKComponentCount();
}
