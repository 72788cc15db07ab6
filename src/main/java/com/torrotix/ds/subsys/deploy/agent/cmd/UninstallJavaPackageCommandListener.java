/*
 * Lets the base class update the Java uninstall task, looked up from the agent factory by the
 * command's id, when its command ends.
 */
package com.torrotix.ds.subsys.deploy.agent.cmd;

import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentUninstallJavaTask;

import java.util.UUID;

public class UninstallJavaPackageCommandListener
extends AbstractAgentMaintenanceTaskCommandListener {

    public UninstallJavaPackageCommandListener(
            AgentFactory agentFactory) {

        super(agentFactory);
    }

    @Override
    protected AgentUninstallJavaTask getTask(UUID id) {
        return getAgentFactory().getUninstallJavaTask(id);
    }
}
