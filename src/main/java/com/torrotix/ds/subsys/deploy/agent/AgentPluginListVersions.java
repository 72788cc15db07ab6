/*
 * Holds an immutable pair of plugin list versions, one for the server and one for the agent, and
 * reports whether the agent needs a new list. The list constructor places each element by its own
 * index, and the other constructor takes the two numbers directly.
 */
package com.torrotix.ds.subsys.deploy.agent;

import java.util.List;

public class AgentPluginListVersions {
    private final long serverPluginListVersion;
    private final long agentPluginListVersion;
    
    /** @param versions a list of two versions with server as index zero. */
    public AgentPluginListVersions(List<PluginListVersion> versions) {
        // Exactly two entries are required; any other size throws IllegalArgumentException with no
        // message.
        if (versions.size() != 2) {
            throw new IllegalArgumentException();
        }
        
        final PluginListVersion[] array = new PluginListVersion[2];
        for (PluginListVersion v : versions) {
            // Each element is placed by getIndex, not by list order, so a list given as agent then
            // server still reads the server from index 0.
            array[v.getIndex()] = v;
        }
        
        serverPluginListVersion = array[0].getVersion();
        agentPluginListVersion = array[1].getVersion();
    }
    
    public AgentPluginListVersions(long serverPluginListVersion, long agentPluginListVersion) {
        this.serverPluginListVersion = serverPluginListVersion;
        this.agentPluginListVersion = agentPluginListVersion;
    }
    
    @Override
    public String toString() {
        return String.format("%s{server=%d agent=%d}", 
                getClass().getSimpleName(), 
                getServerPluginListVersion(), 
                getAgentPluginListVersion()); 
    }
    
    public long getServerPluginListVersion() {
        return serverPluginListVersion;
    }
    
    public long getAgentPluginListVersion() {
        return agentPluginListVersion;
    }
    
    public boolean isPluginListRequiredByAgent() {
        // A difference in either direction means a new list is required; equal versions give
        // false.
        return getServerPluginListVersion() != getAgentPluginListVersion();
    }
}
