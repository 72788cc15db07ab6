/*
 * Hands out the monitor objects. The MonitorImpl and the runners are created once, lazily, and
 * shared; beans for single applications and components are new on every call, while the agent and
 * component-summary beans and the data collectors are shared. The MBean server is the platform
 * one.
 */
package com.torrotix.ds.monitor;

import com.torrotix.ds.monitor.agent.AgentMonitor;
import com.torrotix.ds.monitor.agent.AgentMonitorDataCollector;
import com.torrotix.ds.monitor.agent.AgentMonitorRunner;
import com.torrotix.ds.monitor.application.ApplicationMonitor;
import com.torrotix.ds.monitor.application.ApplicationMonitorDataCollector;
import com.torrotix.ds.monitor.application.ApplicationMonitorRunner;
import com.torrotix.ds.monitor.component.ComponentMonitor;
import com.torrotix.ds.monitor.component.ComponentMonitorDataCollector;
import com.torrotix.ds.monitor.component.ComponentMonitorRunner;
import com.torrotix.ds.monitor.component.summary.ComponentSummaryMonitor;
import com.torrotix.ds.monitor.component.summary.ComponentSummaryMonitorDataCollector;
import com.torrotix.ds.monitor.component.summary.ComponentSummaryMonitorRunner;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;

/**
 * A static registry: each shared object is built on its first request and then kept in a static
 * field for as long as the class stays loaded, with no way to reset it. The application and
 * component monitors are not cached; every call builds a new one. Code that needs the shared
 * instances must fetch them through these getters, since constructing one directly gives a
 * separate object.
 */
public class MonitorLookup {

    /**
     * Every field stays null until its getter first runs, and is read and written only inside
     * synchronized static methods.
     */
    private static MonitorImpl monitorImpl;
    private static AgentMonitorRunner agentMonitorRunner;
    private static ApplicationMonitorRunner applicationMonitorRunner;
    private static ComponentMonitorRunner componentMonitorRunner;
    private static ComponentSummaryMonitorRunner componentSummaryMonitorRunner;
    private static AgentMonitor agentMonitor;
    private static ComponentSummaryMonitor componentSummaryMonitor;
    private static AgentMonitorDataCollector agentMonitorDataCollector;
    private static ApplicationMonitorDataCollector applicationMonitorDataCollector;
    private static ComponentMonitorDataCollector componentMonitorDataCollector;
    private static ComponentSummaryMonitorDataCollector componentSummaryMonitorDataCollector;

    /**
     * Private so the class is used only through its static methods.
     */
    private MonitorLookup() {
    }

    /**
     * Synchronized on MonitorLookup.class, which makes the null check and the creation atomic, so
     * two threads cannot build two instances. All getters share that one lock: a slow constructor
     * delays every other lookup, while a constructor that calls another getter on the same thread
     * simply re-enters the lock. If a constructor throws, the field stays null and the next call
     * tries again.
     */
    public static synchronized MonitorImpl getMonitorImpl() {
        if (monitorImpl == null) {
            monitorImpl = new MonitorImpl();
        }
        return monitorImpl;
    }

    /**
     * Needs no lock here because ManagementFactory itself creates the platform server once and
     * returns that same instance on each call.
     */
    public static MBeanServer getMBeanServer() {
        return ManagementFactory.getPlatformMBeanServer();
    }

    public static synchronized AgentMonitorRunner getAgentMonitorRunner() {
        if (agentMonitorRunner == null) {
            agentMonitorRunner = new AgentMonitorRunner();
        }
        return agentMonitorRunner;
    }

    public static synchronized ApplicationMonitorRunner getApplicationMonitorRunner() {
        if (applicationMonitorRunner == null) {
            applicationMonitorRunner = new ApplicationMonitorRunner();
        }
        return applicationMonitorRunner;
    }

    public static synchronized ComponentMonitorRunner getComponentMonitorRunner() {
        if (componentMonitorRunner == null) {
            componentMonitorRunner = new ComponentMonitorRunner();
        }
        return componentMonitorRunner;
    }

    public static synchronized ComponentSummaryMonitorRunner getComponentSummaryMonitorRunner() {
        if (componentSummaryMonitorRunner == null) {
            componentSummaryMonitorRunner = new ComponentSummaryMonitorRunner();
        }
        return componentSummaryMonitorRunner;
    }

    /**
     * Unlike the application and component monitors below, one agent monitor is shared by all
     * callers.
     */
    public static synchronized AgentMonitor getAgentMonitor() {
        if (agentMonitor == null) {
            agentMonitor = new AgentMonitor();
        }
        return agentMonitor;
    }

    public static synchronized ComponentSummaryMonitor getComponentSummaryMonitor() {
        if (componentSummaryMonitor == null) {
            componentSummaryMonitor = new ComponentSummaryMonitor();
        }
        return componentSummaryMonitor;
    }

    /**
     * Nothing is stored, so no lock is needed; state set on one returned monitor is never seen by
     * another.
     */
    public static ApplicationMonitor getNewInstanceOfApplicationMonitor() {
        return new ApplicationMonitor();
    }

    public static ComponentMonitor getNewInstanceOfComponentMonitor() {
        return new ComponentMonitor();
    }

    /**
     * Each data collector follows the same create-once rule as the runners, so all callers share
     * one collector per kind.
     */
    public static synchronized AgentMonitorDataCollector getAgentMonitorDataCollector() {
        if (agentMonitorDataCollector == null) {
            agentMonitorDataCollector = new AgentMonitorDataCollector();
        }
        return agentMonitorDataCollector;
    }

    public static synchronized ApplicationMonitorDataCollector getApplicationMonitorDataCollector() {
        if (applicationMonitorDataCollector == null) {
            applicationMonitorDataCollector = new ApplicationMonitorDataCollector();
        }
        return applicationMonitorDataCollector;
    }

    public static synchronized ComponentMonitorDataCollector getComponentMonitorDataCollector() {
        if (componentMonitorDataCollector == null) {
            componentMonitorDataCollector = new ComponentMonitorDataCollector();
        }
        return componentMonitorDataCollector;
    }

    public static synchronized ComponentSummaryMonitorDataCollector getComponentSummaryMonitorDataCollector() {
        if (componentSummaryMonitorDataCollector == null) {
            componentSummaryMonitorDataCollector = new ComponentSummaryMonitorDataCollector();
        }
        return componentSummaryMonitorDataCollector;
    }
}
