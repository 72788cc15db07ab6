/*
 * Result listing an agent's commands as state summaries; the list is stored and returned as given,
 * without a copy, and is null until setCommands is called.
 */
package com.torrotix.air.devilfish.agentcomm.api;

import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandStateSummary;

import java.util.List;

public class GetCommandsResult extends ApiResult<GetCommandsRequest> {
    private List<AgentCommandStateSummary> commands;

    public GetCommandsResult() {
    }

    public List<AgentCommandStateSummary> getCommands() {
        return commands;
    }

    public void setCommands(List<AgentCommandStateSummary> commands) {
        this.commands = commands;
    }
}
