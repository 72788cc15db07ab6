/*
 * Registers the component summary monitor with the JMX MBean server under a fixed object name.
 * Both objects come from MonitorLookup when the runner is constructed, and setup must run before
 * JMX clients can see the counts.
 */
package com.torrotix.ds.monitor.component.summary;

import com.torrotix.ds.monitor.MonitorLookup;
import com.torrotix.ds.monitor.MonitorRunner;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

public class ComponentSummaryMonitorRunner implements MonitorRunner {

    private final Logger log = Logger.getLogger(ComponentSummaryMonitorRunner.class);
    private final String JMX_NAME = "com.torrotix.ds.components.summary:type=monitor";
    private ComponentSummaryMonitor componentSummaryMonitor;
    private MBeanServer mbs;

    public ComponentSummaryMonitorRunner() {
        this.componentSummaryMonitor = MonitorLookup.getComponentSummaryMonitor();
        this.mbs = MonitorLookup.getMBeanServer();
    }

    @Override
    public void setup() {
        try {
            ObjectName name = new ObjectName(JMX_NAME);
            mbs.registerMBean(componentSummaryMonitor, name);
        } catch (JMException e) {
            // A registration failure, such as the name already being registered, is only logged,
            // so startup continues without this MBean.
            log.warn("failed to set up component summary monitor ", e);
        }
    }

    @Override
    public void runMonitor() {
        // no op
    }

    @Override
    public void updateMonitorList() {
        // no op
    }

}
