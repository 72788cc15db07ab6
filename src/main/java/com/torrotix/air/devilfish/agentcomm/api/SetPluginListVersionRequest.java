/*
 * Holds a plugin list version number and converts it into a SetPluginListVersionMessage.
 */
package com.torrotix.air.devilfish.agentcomm.api;

import com.torrotix.air.devilfish.agentcomm.proto.http.SetPluginListVersionMessage;

public class SetPluginListVersionRequest
extends AgentApiRequest {
    /**
     * Defaults to 0 if never set, and that 0 is sent.
     */
    private long pluginListVersion;

    public long getPluginListVersion() {
        return pluginListVersion;
    }

    public void setPluginListVersion(long pluginListVersion) {
        this.pluginListVersion = pluginListVersion;
    }
    
    SetPluginListVersionMessage toMessage() {
        SetPluginListVersionMessage msg =
                new SetPluginListVersionMessage();
        msg.setPluginListVersion(getPluginListVersion());
        return msg;
    }
}
