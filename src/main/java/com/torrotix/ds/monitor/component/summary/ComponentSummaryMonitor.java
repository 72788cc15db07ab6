/*
 * Publishes component status counts as an MBean by forwarding each getter to a data collector
 * fetched once from MonitorLookup at construction; no counts are held here, so every read returns
 * what the collector reports at that moment.
 */
package com.torrotix.ds.monitor.component.summary;

import com.torrotix.ds.monitor.MonitorLookup;

public class ComponentSummaryMonitor implements ComponentSummaryMonitorMBean {
    private final ComponentSummaryMonitorDataCollector componentSummaryData = MonitorLookup.getComponentSummaryMonitorDataCollector();

    @Override
    public long getTotalComponentCount() {
        return componentSummaryData.getTotalComponentCount();
    }

    @Override
    public long getFailedImportComponentCount() {
        // The MBean and collector names differ only in word order; this getter returns the
        // collector's import-failed count.
        return componentSummaryData.getImportFailedComponentCount();
    }

    @Override
    public long getImportingComponentCount() {
        return componentSummaryData.getImportingComponentCount();
    }

    @Override
    public long getNoVersionComponentCount() {
        return componentSummaryData.getNoVersionComponentCount();
    }

    @Override
    public long getOKComponentCount() {
        return componentSummaryData.getOKComponentCount();
    }
}
