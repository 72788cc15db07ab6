/*
 * Gets the agent, application, component and component-summary monitor runners from MonitorLookup
 * and calls setup on each during construction. start schedules one task that calls
 * updateMonitorList on all four runners, first immediately and then every runInterval minutes.
 * Application and component add, rename and delete events are passed on to the matching runner.
 * The interval is read only when start schedules the task, so setRunInterval must be called before
 * start to have any effect.
 */
package com.torrotix.ds.monitor;

import com.torrotix.ds.monitor.agent.AgentMonitorRunner;
import com.torrotix.ds.monitor.application.ApplicationMonitorRunner;
import com.torrotix.ds.monitor.component.ComponentMonitorRunner;
import com.torrotix.ds.monitor.component.summary.ComponentSummaryMonitorRunner;

import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MonitorImpl {

    /**
     * A single thread means ticks never overlap: if one tick runs long, the next one starts late
     * instead of running alongside it.
     */
    private final ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor();
    
    private AgentMonitorRunner agentMonitor;
    private ApplicationMonitorRunner applicationMonitor; 
    private ComponentMonitorRunner componentMonitor;
    private ComponentSummaryMonitorRunner componentSummaryMonitor;
    
    private int runInterval = 60;

    public MonitorImpl() {
        agentMonitor = MonitorLookup.getAgentMonitorRunner();
        applicationMonitor = MonitorLookup.getApplicationMonitorRunner();
        componentMonitor = MonitorLookup.getComponentMonitorRunner();
        componentSummaryMonitor = MonitorLookup.getComponentSummaryMonitorRunner();
        
        agentMonitor.setup();
        applicationMonitor.setup();
        componentMonitor.setup();
        componentSummaryMonitor.setup();
    }
    
    public void setRunInterval(int interval) {
        this.runInterval = interval;
    }
    
    public void renameApplication(String name, UUID appId) {
        applicationMonitor.renameApplication(name, appId);
    }
    
    public void addNewApplication(String name, UUID appId) {
        applicationMonitor.registerApplication(name, appId);
    }
    
    public void removeDeletedApplication(UUID appId) {
        applicationMonitor.deregisterApplication(appId);
    }
    
    public void renameComponent(String name, UUID compId) {
        componentMonitor.renameComponent(name, compId);
    }
    
    public void addNewComponent(String name, UUID compId) {
        componentMonitor.registerComponent(name, compId);
    }
    
    public void removeDeletedComponent(UUID compId) {
        componentMonitor.deregisterComponent(compId);
    }
    
    public void start() {
        UpdateRunner updateRunner = new UpdateRunner();
        // UpdateRunner catches an exception from a tick, so ScheduledExecutorService keeps running
        // this task and the next tick tries all four runners again.
        exec.scheduleAtFixedRate(updateRunner, 0, runInterval, TimeUnit.MINUTES);
    }
    
    public void stop() {
        if (!exec.isShutdown()) {
            // shutdown lets a tick that is already running finish but starts no new ones, and
            // after it a later call to start is rejected by the executor.
            exec.shutdown();
        }
    }
    
    private void updateListsOnTick() {
        agentMonitor.updateMonitorList();
        applicationMonitor.updateMonitorList();
        componentMonitor.updateMonitorList();
        componentSummaryMonitor.updateMonitorList();
    }
    
    /**
     * An inner class so the scheduled task can call the private updateListsOnTick.
     */
    private class UpdateRunner implements Runnable {
        @Override
        public void run() {
            try {
                updateListsOnTick();
            } catch (RuntimeException e) {
                // keep the schedule alive; the next tick retries
            }
        }
    }
}
