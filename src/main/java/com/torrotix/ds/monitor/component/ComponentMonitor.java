/*
 * Exposes one component's id and name to JMX, together with the size in bytes of its latest,
 * previous and average version. Each size comes from passing the component id to a data collector
 * looked up when the bean is constructed. The runner sets the id and name before registration;
 * until then the id is null and each metric read passes null to the collector.
 */
package com.torrotix.ds.monitor.component;

import com.torrotix.ds.monitor.MonitorLookup;

import java.util.UUID;

/**
 *  JMX bean exposing the version size metrics of a single component.
 *  Instances are registered by the ComponentMonitorRunner.
 */
public class ComponentMonitor implements ComponentMonitorMBean {

    /** data collector for all component metrics */
    private final ComponentMonitorDataCollector componentMonitorData;

    /**
     * Component name
     */
    private String name;

    /**
     * Component id/uuid
     */
    private UUID id;

    /**
     * create a new component monitor 
     */
    public ComponentMonitor() {
        // The collector is looked up once, and every size getter delegates through this reference
        // with the current id.
        this.componentMonitorData = MonitorLookup.getComponentMonitorDataCollector();
    }

    @Override
    public UUID getComponentId() {
        return this.id;
    }

    public void setComponentId(UUID compId) {
        this.id = compId;
    }

    @Override
    public String getComponentName() {
        return this.name;
    }

    public void setComponentName(String componentName) {
        this.name = componentName;
    }

    @Override
    public long getPreviousVersionSizeInBytes() {
        return this.componentMonitorData.getPreviousArtifactSizePerComponent(id);
    }

    @Override
    public long getLatestVersionSizeInBytes() {
        return this.componentMonitorData.getLatestArtifactSizePerComponent(id);
    }

    @Override
    public long getAverageVersionSizeInBytes() {
        return this.componentMonitorData.getAverageArtifactSizePerComponent(id);
    }
}
