/*
 * Message carrying a list of plugins together with two version counters, one for the server side
 * and one for the agent side, as plain properties with no checks.
 */
package com.torrotix.air.devilfish.agentcomm.proto.http;

import java.util.List;

public class PluginListMessage {
    
    
    private long serverPluginListVersion;
    
    private long agentPluginListVersion;
    
    /**
     * Stored and returned as the same reference, with no copy, and null until set.
     */
    private List<PluginInfo> plugins;
    
    
    public long getServerPluginListVersion() {
        return serverPluginListVersion;
    }
    
    public void setServerPluginListVersion(long serverPluginListVersion) {
        this.serverPluginListVersion = serverPluginListVersion;
    }
    
    public long getAgentPluginListVersion() {
        return agentPluginListVersion;
    }
    
    public void setAgentPluginListVersion(long agentPluginListVersion) {
        this.agentPluginListVersion = agentPluginListVersion;
    }
    
    
    public List<PluginInfo> getPlugins() {
        return plugins;
    }
    
    public void setPlugins(List<PluginInfo> plugins) {
        this.plugins = plugins;
    }
}
