/*
 * Acts on a running plugin step through the agent command that the record's dialogue ID
 * identifies. Cancelling is handed to AgentCommandService. A log request instead loads the stored
 * AgentCommand and sends the record's agent a message that turns on log streaming for that
 * command. Both operations do nothing to the agent when the record has no dialogue ID. Services
 * are fetched from the ServiceRegistry on every call rather than kept in fields.
 */
package com.torrotix.ds.plugin;

import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.CommandLogStreamingModeMessage;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.cmd.AgentCommandService;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.AgentMessageService;

import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * This PluginExecutionService cancels running plugin steps and asks agents to stream the logs of running plugin
 * steps.
 *
 */
public abstract class PluginExecutionService<T extends PluginExecutionRecord> {

    private static final Logger log = Logger.getLogger(PluginExecutionService.class);


    public PluginExecutionService() {
    }


    /**
     * Cancel an automation plugin step on a deployment or agent.
     *
     * @param record - the plugin execution record
     *
     * @return true if successfully cancelled the plugin execution
     */
    public boolean cancelPluginExecution(T record) {
        // With no dialogue ID, the method logs a warning and returns false. Otherwise the result
        // is whatever cancelCommand reports.
        boolean result = false;
        UUID dialogueId = record.getDialogueId();
        if (dialogueId != null) {
            result = getAgentCommandService().cancelCommand(dialogueId);
        }
        else {
            log.warn("Cancelled a plugin execution which had no dialog.");
        }
        return result;
    }


    /**
     * Inform the agent of an interest in the log for a running plugin step.
     *
     * @param record - the plugin execution record
     */
    public void requestLogUpload(T record) {
        UUID dialogueId = record.getDialogueId();
        if (dialogueId == null) {
            return;
        }

        Agent agent = record.getAgent();
        AgentCommandFactory agentCommandFactory = FactoryLookup.getAgentCommandFactory();
        AgentCommand cmd = agentCommandFactory.getCommandWithoutEndpointCheck(dialogueId);

        // If no stored command matches the dialogue, there is nothing to stream, so the method
        // returns silently.
        if (cmd == null) {
            return;
        }

        // Checking the stored flag first avoids sending a second enable message when streaming is
        // already on. This method does not change the flag on the command itself.
        if (!cmd.isLogStreamingMode()) {
            AgentMessageService msgService = ServiceRegistry.getInstance().getInstance(AgentMessageService.class);
            CommandLogStreamingModeMessage msg = new CommandLogStreamingModeMessage();
            msg.setCommandId(cmd.getId());
            msg.setLogStreamingMode(true);
            msgService.send(agent.getAgentId(), msg);
            log.info("Sent log streaming mode enable: cmd=" + cmd.getId());
        }
        else {
            log.info("Log streaming mode already enabled: cmd=" + cmd.getId());
        }
    }


    /**
     * Protected, so a subclass can override where the command service comes from.
     */
    protected AgentCommandService getAgentCommandService() {
        return ServiceRegistry.getInstance().getInstance(AgentCommandService.class);
    }
}
