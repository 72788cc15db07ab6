/*
 * One kind of JMX monitor kept by MonitorImpl: setup registers its beans once, updateMonitorList
 * brings the registered beans in line with the database on each tick, and runMonitor is the hook
 * for runners that compute figures themselves.
 */
package com.torrotix.ds.monitor;

public interface MonitorRunner {

    /**
     * Register the beans of this runner with the MBean server.
     */
    public void setup();

    /**
     * Compute whatever figures this runner keeps itself.
     */
    public void runMonitor();

    /**
     * Register beans for new objects and remove those whose objects are gone.
     */
    public void updateMonitorList();
}
