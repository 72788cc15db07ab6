/*
 * Maps the outcome of an agent command onto the status of a maintenance task. Each of the three
 * completion callbacks first runs the onCommandComplete hook, then sets the task found by getTask,
 * keyed by the command's own id, to SUCCESS, FAILURE or CANCELED. Subclasses supply only the task
 * lookup and, when needed, extra cleanup in the hook.
 */
package com.torrotix.ds.subsys.deploy.agent.cmd;

import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentMaintenanceTask;
import com.torrotix.ds.subsys.deploy.agent.AgentMaintenanceTask.TaskStatus;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;

import java.util.Objects;
import java.util.UUID;

public abstract class AbstractAgentMaintenanceTaskCommandListener
implements AgentCommandListener {

    private final AgentFactory agentFactory;

    protected AbstractAgentMaintenanceTaskCommandListener(
            AgentFactory agentFactory) {

        this.agentFactory = Objects.requireNonNull(agentFactory);
    }

    @Override
    public void commandSucceeded(AgentCommand cmd) {
        onCommandComplete(cmd);
        updateTask(cmd.getId(), TaskStatus.SUCCESS);
    }

    @Override
    public void commandFailed(AgentCommand cmd) {
        onCommandComplete(cmd);
        updateTask(cmd.getId(), TaskStatus.FAILURE);
    }

    @Override
    public void commandCanceled(AgentCommand cmd) {
        onCommandComplete(cmd);
        updateTask(cmd.getId(), TaskStatus.CANCELED);
    }

    @Override
    public void addStateToAgentCommand(AgentCommand cmd) {
        // nothing by default
    }

    /**
     * A missing task (getTask returns null) is skipped silently, so a command whose task is
     * already gone still completes without error.
     */
    protected void updateTask(UUID id, TaskStatus newStatus) {
        AgentMaintenanceTask task = getTask(id);
        if (task != null) {
            task.setStatus(newStatus);
        }
    }

    protected void onCommandComplete(AgentCommand cmd) {
        // nothing by default
    }

    protected abstract AgentMaintenanceTask getTask(UUID id);

    protected AgentFactory getAgentFactory() {
        return this.agentFactory;
    }
}
