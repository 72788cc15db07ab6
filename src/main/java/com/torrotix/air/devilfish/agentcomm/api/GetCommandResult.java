/*
 * Result of fetching one command; command holds the fetched command message and stays null unless
 * it is set.
 */
package com.torrotix.air.devilfish.agentcomm.api;

import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;

public class GetCommandResult extends ApiResult<GetCommandRequest> {
    private AgentCommandMessage command;

    public GetCommandResult() {
    }

    public AgentCommandMessage getCommand() {
        return command;
    }

    public void setCommand(AgentCommandMessage command) {
        this.command = command;
    }
}
