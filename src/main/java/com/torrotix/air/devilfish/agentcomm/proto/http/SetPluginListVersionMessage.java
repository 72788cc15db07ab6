/*
 * Single-property message carrying one plugin list version as a long, 0 until set.
 */
package com.torrotix.air.devilfish.agentcomm.proto.http;

public class SetPluginListVersionMessage {
    
    
    private long pluginListVersion;


    public long getPluginListVersion() {
        return pluginListVersion;
    }


    public void setPluginListVersion(long pluginListVersion) {
        this.pluginListVersion = pluginListVersion;
    }
}
