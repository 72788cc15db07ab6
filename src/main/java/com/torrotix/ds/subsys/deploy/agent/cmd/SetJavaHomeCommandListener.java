/*
 * Lets the base class update the set-Java-home task, looked up from the agent factory by the
 * command's id, when its command ends.
 */
package com.torrotix.ds.subsys.deploy.agent.cmd;

import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentSetJavaHomeTask;

import java.util.UUID;

public class SetJavaHomeCommandListener
extends AbstractAgentMaintenanceTaskCommandListener {

    public SetJavaHomeCommandListener(
            AgentFactory agentFactory) {

        super(agentFactory);
    }

    @Override
    protected AgentSetJavaHomeTask getTask(UUID id) {
        return getAgentFactory().getSetJavaHomeTask(id);
    }
}
