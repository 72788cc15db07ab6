/*
 * Holds one application's name and id and answers JMX reads of its deployment durations by passing
 * that id to a data collector fetched when the bean is built. The runner calls both setters before
 * registering the bean. Every metric getter keys its lookup on the id, and the runner builds the
 * bean's JMX name from the stored name.
 */
package com.torrotix.ds.monitor.application;

import com.torrotix.ds.monitor.MonitorLookup;

import java.util.UUID;

/**
 *  JMX bean exposing the deployment metrics of a single application.
 *  Instances are registered by the ApplicationMonitorRunner.
 */
public class ApplicationMonitor implements ApplicationMonitorMBean {

    /** data collector for all application metrics */
    private final ApplicationMonitorDataCollector applicationMonitorData;

    /**
     * Application name 
     */
    private String name;
    
    /** 
     * Application id/uuid
     */
    private UUID id;

    /**
     * create a new application monitor 
     */
    public ApplicationMonitor() {
        // The collector is looked up once per instance, and every later metric read goes through
        // this same reference.
        this.applicationMonitorData = MonitorLookup.getApplicationMonitorDataCollector();
    }

    public void setApplicationName(String applicationName) {
        this.name = applicationName;
    }

    @Override
    public String getApplicationName() {
        return name;
    }

    public void setApplicationId(UUID applicationId) {
        this.id = applicationId;
    }

    @Override
    public UUID getApplicationId() {
        return id;
    }

    @Override
    public long getPreviousSuccessfulDeploymentDurationInMS() {
        // No value is cached in this bean. Each read asks the collector with the current id, which
        // is null until setApplicationId has been called.
        return this.applicationMonitorData.getPreviousDeploymentDurationForApplication(id);
    }

    @Override
    public long getLatestSuccessfulDeploymentDurationInMS() {
        return this.applicationMonitorData.getLatestDeploymentDurationForApplication(id);
    }

    @Override
    public long getAverageSuccessfulDeploymentDurationInMS() {
        return this.applicationMonitorData.getAverageDeploymentDurationForApplication(id);
    }
}
