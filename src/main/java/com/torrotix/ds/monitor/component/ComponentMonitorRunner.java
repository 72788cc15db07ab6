/*
 * Registers one component monitor bean in the MBean server obtained from MonitorLookup for each
 * non-ghosted component, and keeps that set current. A map from component id to bean records what
 * was registered: registration adds to it and unregistration removes from it. The JMX name is the
 * fixed prefix followed by the component name stored in the bean. setup makes the first
 * registration pass, updateMonitorList removes beans for components no longer found and then adds
 * new ones, and renameComponent re-registers a bean under a new name.
 */
package com.torrotix.ds.monitor.component;

import com.torrotix.ds.monitor.MonitorLookup;
import com.torrotix.ds.monitor.MonitorRunner;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

/**
 * Automatically register components with JMX for monitoring
 * @see ComponentMonitor
 *
 */
public class ComponentMonitorRunner implements MonitorRunner {

    /**
     * Component monitor consts
     */
    private final String JMX_PREFIX = "com.torrotix.ds.components.individual.monitor:type=";
    private final Logger log = Logger.getLogger(ComponentMonitorRunner.class);

    private final ComponentMonitorFactory componentFactory;

    /**
     * Reference to all instantiated component monitors
     */
    private Map<UUID, ComponentMonitor> componentMonitors;

    /**
     * JMX server for registration and deregistration of monitors
     */
    private MBeanServer mbs;

    public ComponentMonitorRunner() {
        super();
        this.componentFactory = FactoryLookup.getComponentMonitorFactory();
        this.componentMonitors = new HashMap<UUID, ComponentMonitor>();
        this.mbs = MonitorLookup.getMBeanServer();
    }

    @Override
    public void setup() {
        registerNewComponents();
    }

    @Override
    public void runMonitor() {
    }

    /**
     * Rename the component and update the monitor.
     *
     * @param name the new component name
     * @param compId the component id to search for
     */
    public void renameComponent(String name, UUID compId) {
        // Unregistering first is required. registerComponent ignores ids already in the map, and
        // only the existing bean still holds the old name needed to rebuild the old JMX name.
        deregisterComponent(compId);
        registerComponent(name, compId);
    }

    /**
     * Helper method to register component monitor with jmx
     * @param name the component name
     * @param compId the component id to search for
     */
    public void registerComponent(String name, UUID compId) {
        // An id that is already monitored is left untouched, so repeated registration passes do no
        // harm.
        if (!componentMonitors.containsKey(compId)) {
            try {
                // A component name that cannot form a valid ObjectName value throws
                // MalformedObjectNameException here, before anything is stored. It is caught below
                // as a JMException.
                ObjectName cname = new ObjectName(JMX_PREFIX + name);
                ComponentMonitor cmbean =
                    MonitorLookup.getNewInstanceOfComponentMonitor();
                cmbean.setComponentName(name);
                cmbean.setComponentId(compId);
                // A second component with the same name collides on the JMX name, and
                // registerMBean throws InstanceAlreadyExistsException, which is logged.
                mbs.registerMBean(cmbean, cname);
                componentMonitors.put(compId, cmbean);
            }
            catch (JMException e) {
                log.warn("failed to register component: " + compId, e);
            }
        }
    }

    /**
     * Deregister a component from receiving metrics and remove it from JMX.
     *
     * @param compId the component id to remove
     */
    public void deregisterComponent(UUID compId) {
        ComponentMonitor componentMonitor = componentMonitors.get(compId);
        // Ids that were never registered, or were already removed, are ignored.
        if (componentMonitor != null) {
            try {
                String componentName = componentMonitor.getComponentName();
                ObjectName cname = new ObjectName(JMX_PREFIX + componentName);
                mbs.unregisterMBean(cname);
                // This runs only when unregistration succeeded. On failure the id stays mapped and
                // the failure is logged.
                componentMonitors.remove(compId);
            }
            catch (JMException e) {
                log.warn("failed to deregister component: " + compId, e);
            }
        }
    }

    /**
     * On configuration reload, we can update the monitor list accordingly
     */
    @Override
    public void updateMonitorList() {
        // Order matters: removing deleted components first frees their JMX names for any new
        // component that reuses a name.
        deregisterDeletedComponents();
        registerNewComponents();
    }

    /**
     * Remove deleted components from monitoring by checking the component cache
     */
    private void deregisterDeletedComponents() {
        // Remove all components which are deleted from monitoring; iterate over a copy,
        // deregistering removes entries from the map
        for (UUID compId : new ArrayList<UUID>(componentMonitors.keySet())) {
            Component comp = FactoryLookup.getComponentFactory().getComponentForId(compId);
            // A null result from the component lookup is treated as deletion.
            if (comp == null) {
                deregisterComponent(compId);
            }
        }
    }

    /**
     * Register components that are not monitored yet
     */
    private void registerNewComponents() {
        List<Component> comps = getComponentList();
        for (Component comp : comps) {
            UUID compId = comp.getId();
            // Skipped ids keep the name they were registered with, even if the query now returns a
            // different name.
            if (!componentMonitors.containsKey(compId)) {
                String compName = comp.getName();
                registerComponent(compName, compId);
            }
        }
    }

    /**
     * Query constructs a list of current components
     * @return a list of active components
     */
    private List<Component> getComponentList() {
        TxManager txman = UDTxManagerLookup.get();
        // begin, commit on success and end in finally bracket the component query. If the query
        // throws, commit is skipped, end still runs and the exception reaches the caller.
        txman.begin();
        List<Component> result;
        try {
            result = componentFactory.getComponents();
            txman.commit();
        }
        finally {
            txman.end();
        }
        return result;
    }

}
