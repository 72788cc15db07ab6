package com.torrotix.air.devilfish.agentcomm.api;

/** Request for the agent's commands. */
public class GetCommandsRequest extends AgentApiRequest {

    public GetCommandsRequest() {
    }

}
