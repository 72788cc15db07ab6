/*
 * JMX bean that reports agent counts. Each getter delegates to the AgentMonitorDataCollector
 * obtained from MonitorLookup at construction, so every attribute read runs a fresh database count
 * in its own transaction and nothing is cached here.
 */
package com.torrotix.ds.monitor.agent;

import com.torrotix.ds.monitor.MonitorLookup;

public class AgentMonitor implements AgentMonitorMBean {

    private final AgentMonitorDataCollector agentMonitorData;
    
    public AgentMonitor() {
        agentMonitorData = MonitorLookup.getAgentMonitorDataCollector();
    }
    
    /**
     * Served by the collector's getTotalAgentCount, which counts agents that are not ghosted.
     */
    @Override
    public long getAllAgentCount() {
        return agentMonitorData.getTotalAgentCount();
    }

	@Override
	public long getUnlicensedAgentCount() {
		return agentMonitorData.getUnlicensedAgentCount();
	}

	@Override
	public long getLicensedAgentCount() {
		return agentMonitorData.getLicensedAgentCount();
	}

	/**
	 * The factory computes this with the same non-ghosted count as getAllAgentCount, so both
	 * attributes report the same number.
	 */
	@Override
	public long getActiveAgentCount() {
		return agentMonitorData.getActiveAgentCount();
	}


    
    @Override
    public long getOnlineAgentCount() {
        return agentMonitorData.getOnlineAgentCount();
    }
    
    @Override
    public long getConnectingAgentCount() {
        return agentMonitorData.getConnectingAgentCount();
    }
    
    @Override
    public long getUpgradeRecommendAgentCount() {
        return agentMonitorData.getUpgradeRecommendAgentCount();
    }

    @Override
    public long getUpgradeRequiredAgentCount() {
        return agentMonitorData.getUpgradeRequiredAgentCount();
    }
    
    @Override
    public long getErrorAgentCount() {
        return agentMonitorData.getErrorAgentCount();
    }
    
    @Override
    public long getOfflineAgentCount() {
        return agentMonitorData.getOfflineAgentCount();
    }
    
    /**
     * Like the other status getters, this counts only agents that are not ghosted and whose status
     * equals the given value.
     */
    @Override
    public long getInstallableAgentCount() {
        return agentMonitorData.getInstallableAgentCount();
    }
    
    
}
