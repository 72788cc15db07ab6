/*
 * Keeps the set of per-application monitor beans in the JMX server in step with the applications
 * stored in the database. setup registers a bean for every non-ghosted application.
 * updateMonitorList first unregisters beans whose application can no longer be found by id, then
 * registers new ones. renameApplication moves a bean to a new name. The map from id to bean is the
 * only record of what this runner registered, and each JMX name is the fixed prefix plus the
 * application name stored in the bean.
 */
package com.torrotix.ds.monitor.application;

import com.torrotix.ds.monitor.MonitorLookup;
import com.torrotix.ds.monitor.MonitorRunner;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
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
 * Automatically register applications with JMX for monitoring
 * @see ApplicationMonitor
 *
 */
public class ApplicationMonitorRunner implements MonitorRunner {

    private final ApplicationMonitorFactory applicationFactory;

    private final Logger log = Logger.getLogger(ApplicationMonitorRunner.class);

    /**
     * JMX full prefix for all application metrics
     */
    private final String JMX_PREFIX = "com.torrotix.ds.applications.individual.monitor:type=";

    /**
     * Reference to all instantiated application monitors
     */
    private Map<UUID, ApplicationMonitor> applicationMonitors;

    /**
     * JMX server for registration and deregistration of monitors
     */
    private MBeanServer mbs;


    public ApplicationMonitorRunner() {
        super();
        this.applicationFactory = FactoryLookup.getApplicationMonitorFactory();
        this.applicationMonitors = new HashMap<UUID, ApplicationMonitor>();
        this.mbs = MonitorLookup.getMBeanServer();
    }

    @Override
    public void setup() {
        registerNewApplications();
    }

    @Override
    public void runMonitor() {
    }

    /**
     * Rename the application and update the monitor.
     *
     * @param name the new application name
     * @param compId the application id to search for
     */
    public void renameApplication(String name, UUID compId) {
        // The order matters. registerApplication skips ids already in the map, and unregistering
        // needs the old name stored in the bean to rebuild the old JMX name.
        deregisterApplication(compId);
        registerApplication(name, compId);
    }

    /**
     * Helper method to register application monitor with jmx
     * @param name the application name
     * @param appId the application id to search for
     */
    public void registerApplication(String name, UUID appId) {
        // A call for an id that is already monitored does nothing, so setup and updates can call
        // this repeatedly.
        if (!applicationMonitors.containsKey(appId)) {
            try {
                // The name becomes the value of the type key. A name that ObjectName rejects
                // throws MalformedObjectNameException, a JMException, before the map is touched,
                // and the failure is only logged.
                ObjectName aname = new ObjectName(JMX_PREFIX + name);
                ApplicationMonitor ambean =
                    MonitorLookup.getNewInstanceOfApplicationMonitor();
                ambean.setApplicationName(name);
                ambean.setApplicationId(appId);
                // If another bean already holds this JMX name, for example a second application
                // with the same name, registerMBean throws InstanceAlreadyExistsException, which
                // is logged below.
                mbs.registerMBean(ambean, aname);
                applicationMonitors.put(appId, ambean);
            }
            catch (JMException e) {
                log.warn("Failed to register application: " + appId, e);
            }
        }
    }

    /**
     * Deregister an application from receiving metrics and remove it from JMX.
     *
     * @param appId the application id to remove
     */
    public void deregisterApplication(UUID appId) {
        // An id that is not in the map is ignored.
        ApplicationMonitor applicationMonitor = applicationMonitors.get(appId);
        if (applicationMonitor != null) {
            try {
                String applicationName = applicationMonitor.getApplicationName();
                ObjectName aname = new ObjectName(JMX_PREFIX + applicationName);
                // The map entry is removed only after JMX unregistration succeeds. If it fails,
                // the id stays in the map and the failure is logged.
                mbs.unregisterMBean(aname);
                applicationMonitors.remove(appId);
            }
            catch (JMException e) {
                log.warn("failed to deregister application: " + appId, e);
            }
        }
    }

    /**
     * On configuration reload, we can update the monitor list accordingly
     */
    @Override
    public void updateMonitorList() {
        // Deleted applications are unregistered first, so their JMX names are free when a new
        // application with the same name registers in the next step.
        deregisterDeletedApplications();
        registerNewApplications();
    }

    /**
     * Remove deleted applications from monitoring by checking the application cache
     */
    private void deregisterDeletedApplications() {
        // iterate over a copy, deregistering removes entries from the map
        for (UUID appId : new ArrayList<UUID>(applicationMonitors.keySet())) {
            // A null lookup result is taken to mean the application no longer exists.
            Application app = FactoryLookup.getApplicationFactory().getApplicationForId(appId);
            if (app == null) {
                deregisterApplication(appId);
            }
        }
    }

    /**
     * Register applications that are not monitored yet
     */
    private void registerNewApplications() {
        List<Application> apps = getApplicationList();
        for (Application app : apps) {
            UUID appId = app.getId();
            // Ids that are already monitored are skipped, so their stored name is not refreshed
            // from this query.
            if (!applicationMonitors.containsKey(appId)) {
                String appName = app.getName();
                registerApplication(appName, appId);
            }
        }
    }

    /**
     * Query constructs a list of current applications
     * @return a list of active applications
     */
    private List<Application> getApplicationList() {
        TxManager txman = UDTxManagerLookup.get();
        // The query runs inside its own transaction. Commit happens only if the query returns. End
        // always runs, including when the query throws and the exception propagates to setup or
        // updateMonitorList.
        txman.begin();
        List<Application> result;
        try {
            result = applicationFactory.getApplications();
            txman.commit();
        }
        finally {
            txman.end();
        }
        return result;
    }
}
