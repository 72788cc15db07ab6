/*
 * Lets the base class update the remove-server-pin task, looked up from the agent factory by the
 * command's id, when its command ends.
 */
package com.torrotix.ds.subsys.deploy.agent.cmd;

import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentRemoveServerPinTask;

import java.util.UUID;

public class RemoveServerPinCommandListener
extends AbstractAgentMaintenanceTaskCommandListener {

    public RemoveServerPinCommandListener(
            AgentFactory agentFactory) {

        super(agentFactory);
    }

    @Override
    protected AgentRemoveServerPinTask getTask(UUID id) {
        return getAgentFactory().getRemoveServerPinTask(id);
    }
}
