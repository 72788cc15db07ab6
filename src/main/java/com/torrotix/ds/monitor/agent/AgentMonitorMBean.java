/*
 * Management interface for AgentMonitor. Under the standard MBean naming convention, each getter
 * appears as a read-only JMX attribute, for example getOnlineAgentCount as OnlineAgentCount.
 */
package com.torrotix.ds.monitor.agent;

public interface AgentMonitorMBean {
    public long getAllAgentCount();
    public long getConnectingAgentCount();
    public long getUpgradeRecommendAgentCount();
    public long getUpgradeRequiredAgentCount();
    public long getErrorAgentCount();
    public long getOfflineAgentCount();
    public long getInstallableAgentCount();
    public long getOnlineAgentCount();
	public long getLicensedAgentCount();
	public long getUnlicensedAgentCount();
	public long getActiveAgentCount();
}
