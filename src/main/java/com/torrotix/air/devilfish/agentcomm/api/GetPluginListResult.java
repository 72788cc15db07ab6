/*
 * Result holding the plugin list message returned for an agent.
 */
package com.torrotix.air.devilfish.agentcomm.api;

import com.torrotix.air.devilfish.agentcomm.proto.http.PluginListMessage;

public class GetPluginListResult extends ApiResult<GetPluginListRequest> {
    private PluginListMessage pluginList;

    public PluginListMessage getPluginList() {
        return pluginList;
    }

    public void setPluginList(PluginListMessage pluginList) {
        this.pluginList = pluginList;
    }

    /**
     * True for any status from 500 through 599; a 4xx status is neither success nor server error.
     */
    public boolean isServerError() {
        return isServerFailureStatus(getStatus());
    }
}
