/*
 * Deprecated entry point that forwards its arguments unchanged to MonitorMain.main.
 */
package com.torrotix.air.agent;

import com.torrotix.air.mw.monitor.MonitorMain;

@Deprecated
public class AgentMonitor {
	
    public static void main(String[] args) throws Exception {
        MonitorMain.main(args);
    }

}
