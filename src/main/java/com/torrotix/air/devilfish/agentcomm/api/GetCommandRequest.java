/*
 * Request from an agent for a single command, named by its commandId UUID.
 */
package com.torrotix.air.devilfish.agentcomm.api;

import java.util.UUID;

public class GetCommandRequest extends AgentApiRequest {
    private UUID commandId;

    public GetCommandRequest() {
    }

    public UUID getCommandId() {
        return commandId;
    }

    public void setCommandId(UUID commandId) {
        this.commandId = commandId;
    }
}
