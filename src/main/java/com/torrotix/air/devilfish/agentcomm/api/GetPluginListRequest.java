/*
 * Request from an agent for its plugin list, with no fields of its own.
 */
package com.torrotix.air.devilfish.agentcomm.api;

public class GetPluginListRequest extends AgentApiRequest {

    public GetPluginListRequest() {
    }

}
