/*
 * Registers the AgentMonitor bean with the MBean server under com.torrotix.ds.agents:type=monitor
 * when setup runs. runMonitor and updateMonitorList do nothing, so MonitorImpl's periodic tick
 * does not change agent figures, which are computed on each attribute read instead.
 */
package com.torrotix.ds.monitor.agent;

import com.torrotix.ds.monitor.MonitorLookup;
import com.torrotix.ds.monitor.MonitorRunner;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

public class AgentMonitorRunner implements MonitorRunner {

    private final String JMX_NAME = "com.torrotix.ds.agents:type=monitor";
    private final Logger log = Logger.getLogger(AgentMonitorRunner.class); 
    
    private AgentMonitor agentMonitor;
    private MBeanServer mbs;
    
    public AgentMonitorRunner() {
        agentMonitor = MonitorLookup.getAgentMonitor();
        mbs = MonitorLookup.getMBeanServer();
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.ds.monitor.MonitorRunner#setup()
     */
    @Override
    public void setup() {
        try {
            ObjectName name = new ObjectName(JMX_NAME);
            // Registering the same name twice raises a JMException subtype, so a second setup call
            // only logs a warning and leaves the first registration in place.
            mbs.registerMBean(agentMonitor, name);
        } catch (JMException e) {
            log.warn("failed to setup agent monitor runner ",e);
        }
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.ds.monitor.MonitorRunner#runMonitor()
     */
    @Override
    public void runMonitor() {}
    
    /* (non-Javadoc)
     * @see com.torrotix.ds.monitor.MonitorRunner#updateMonitorList()
     */
    @Override
    public void updateMonitorList() {}
}
