/*
 * Lets the base class update the add-server-pin task, looked up from the agent factory by the
 * command's id, when its command ends.
 */
package com.torrotix.ds.subsys.deploy.agent.cmd;

import com.torrotix.ds.subsys.deploy.agent.AgentAddServerPinTask;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;

import java.util.UUID;

public class AddServerPinCommandListener
extends AbstractAgentMaintenanceTaskCommandListener {

    public AddServerPinCommandListener(
            AgentFactory agentFactory) {

        super(agentFactory);
    }

    @Override
    protected AgentAddServerPinTask getTask(UUID id) {
        return getAgentFactory().getAddServerPinTask(id);
    }
}
