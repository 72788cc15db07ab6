/*
 * Turns each server message into a Runnable that carries out the request. The constructor collects
 * and null-checks the shared collaborators and reads two feature flags once; create() then tests
 * the message type in a fixed instanceof chain and hands the matching message and collaborators to
 * a new handler. Each call builds a fresh handler, so handlers share only the injected
 * collaborators. Message types with no branch, and upgrade requests when upgrades are off, go to
 * UnexpectedAgentMessageHandler.
 */
package com.torrotix.air.agent.comm.handler;

import com.torrotix.air.agent.AgentControl;
import com.torrotix.air.agent.AgentVersion;
import com.torrotix.air.agent.ConnectionConfigurationMigrater;
import com.torrotix.air.agent.cmd.CommandStateMachineService;
import com.torrotix.air.devilfish.agentcomm.AgentFeatures;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.api.AgentProperties;
import com.torrotix.air.devilfish.agentcomm.api.ApiClient;
import com.torrotix.air.devilfish.agentcomm.api.IOHelper;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentConnectionTestMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentLicenseUpdateMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentLogUploadRequestMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentRestartMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentShutdownMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentUpgradeMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.CommandLogStreamingModeMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.CommandStateChangeMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.PropertyCookieMismatchMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.UnknownAgentMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.UpdateWebConfigurationMessage;
import com.torrotix.air.devilfish.log.Log4jLogFileRetriever;

import java.nio.file.Path;
import java.util.Objects;

public class AgentMessageHandlerFactory {
    
    /**
     * True when features report "compact-capable"; passed to every upgrade handler, which still
     * needs the message itself to ask for compact migration.
     */
    private final boolean compactMigrationEnabled;
  
    /**
     * Fixed at construction, so a change in the agent's features only takes effect with a new
     * factory.
     */
    private final boolean upgradeAllowed;
    
    private final IOHelper ioHelper;
    
    private final Log4jLogFileRetriever agentLogHelper;
    
    private final ApiClient apiClient;
    
    private final AgentId agentId;
    
    private final ConnectionConfigurationMigrater confMigrater;
    
    private final Path upgradeFile;
    
    private final AgentControl agentControl;
    
    private final AgentVersion agentVersion;
    
    private final AgentProperties properties;
    
    private final CommandStateMachineService commandStateMachineService;
    
    
    /**
     * features itself is not null-checked but is read at the end, so a null value throws
     * NullPointerException after the other fields are set.
     */
    public AgentMessageHandlerFactory(
            AgentFeatures features,
            IOHelper ioHelper,
            Log4jLogFileRetriever agentLogHelper,
            ApiClient apiClient,
            AgentId agentId,
            ConnectionConfigurationMigrater confMigrater,
            Path upgradeFile,
            AgentControl agentControl,
            AgentVersion agentVersion,
            AgentProperties properties,
            CommandStateMachineService commandStateMachineService
            ) {
        this.ioHelper = ioHelper;
        Objects.requireNonNull(this.ioHelper);
        this.agentLogHelper = agentLogHelper;
        Objects.requireNonNull(this.agentLogHelper);
        this.apiClient = apiClient;
        Objects.requireNonNull(this.apiClient);
        this.agentId = agentId;
        Objects.requireNonNull(this.agentId);
        this.confMigrater = confMigrater;
        Objects.requireNonNull(this.confMigrater);
        this.upgradeFile = upgradeFile;
        Objects.requireNonNull(this.upgradeFile);
        this.agentControl = agentControl;
        Objects.requireNonNull(this.agentControl);
        this.agentVersion = agentVersion;
        Objects.requireNonNull(this.agentVersion);
        this.properties = properties;
        Objects.requireNonNull(this.properties);
        this.commandStateMachineService = commandStateMachineService;
        Objects.requireNonNull(this.commandStateMachineService);
        
        this.compactMigrationEnabled =
                features.isSupported("compact-capable");
        // Agents with the no-upgrade feature accept no upgrade requests.
        this.upgradeAllowed =
                ! features.isSupported("no-upgrade");
    }
    
    
    /**
     * Checks run in order and the first matching type wins, so a message that is an instance of
     * two listed types takes the earlier branch.
     */
    public Runnable create(AgentMessage msg) {
        Objects.requireNonNull(msg);
        
        // License updates are routed to IgnoreAgentMessageHandler rather than to the
        // unexpected-message handler.
        if (msg instanceof AgentLicenseUpdateMessage) {
            // TODO license updates
            return createIgnoreAgentMessageHandler(msg);
        }
        // The log upload request carries nothing the handler needs, so the message itself is not
        // passed on.
        if (msg instanceof AgentLogUploadRequestMessage) {
            return createAgentLogUploadRequestHandler();
        }
        if (msg instanceof UpdateWebConfigurationMessage) {
            return createUpdateWebConfigurationHandler(
                    (UpdateWebConfigurationMessage) msg);
        }
        if (msg instanceof AgentUpgradeMessage) {
            if (upgradeAllowed) {
                return createAgentUpgradeHandler((AgentUpgradeMessage) msg);
            }
            else {
                // Example: features supporting "no-upgrade" make upgradeAllowed false, so an
                // upgrade request lands here and never reaches AgentUpgradeHandler.
                return createUnexpectedAgentMessageHandler(msg);
            }
        }
        if (msg instanceof AgentConnectionTestMessage) {
            return createAgentConnectionTestHandler(
                    (AgentConnectionTestMessage) msg);
        }
        // Restart, shutdown and the property cookie mismatch take no data from the message, so
        // only injected collaborators are passed.
        if (msg instanceof AgentRestartMessage) {
            return createAgentRestartHandler();
        }
        if (msg instanceof AgentShutdownMessage) {
            return createAgentShutdownHandler();
        }
        if (msg instanceof PropertyCookieMismatchMessage) {
            return createPropertyCookieMismatchHandler();
        }
        // Both command message types go to handlers that share the one CommandStateMachineService,
        // each with its own message.
        if (msg instanceof CommandStateChangeMessage) {
            return createCommandStateChangeHandler(
                    (CommandStateChangeMessage) msg);
        }
        if (msg instanceof CommandLogStreamingModeMessage) {
            return createCommandLogStreamingModeHandler(
                    (CommandLogStreamingModeMessage) msg);
        }
        // UnknownAgentMessage has its own handler, distinct from the fallback below for types this
        // chain does not list.
        if (msg instanceof UnknownAgentMessage) {
            return createUnknownAgentMessageHandler(
                    (UnknownAgentMessage) msg);
        }
        
        // Any other AgentMessage subtype ends up here, so a new message type without a branch is
        // routed to the unexpected handler.
        return createUnexpectedAgentMessageHandler(msg);
    }
    
    
    private IgnoreAgentMessageHandler createIgnoreAgentMessageHandler(
            AgentMessage msg) {
        return new IgnoreAgentMessageHandler(msg);
    }
    
    
    /**
     * Builds a new handler on each call, including when called from
     * createUpdateWebConfigurationHandler.
     */
    private AgentLogUploadRequestHandler createAgentLogUploadRequestHandler() {
        return new AgentLogUploadRequestHandler(
                ioHelper,
                agentLogHelper,
                apiClient,
                agentId);
    }
    
    
    /**
     * The embedded log upload handler gets the same IOHelper, log retriever, client and agent id
     * as a direct log upload request.
     */
    private UpdateWebConfigurationHandler createUpdateWebConfigurationHandler(
            UpdateWebConfigurationMessage msg) {
        return new UpdateWebConfigurationHandler(
                confMigrater,
                createAgentLogUploadRequestHandler(),
                msg);
    }
    
    
    /**
     * The compact migration flag is the factory-wide value; the upgrade handler combines it with
     * the message's own request.
     */
    private AgentUpgradeHandler createAgentUpgradeHandler(
            AgentUpgradeMessage msg) {
        return new AgentUpgradeHandler(
                upgradeFile,
                apiClient,
                agentControl,
                compactMigrationEnabled,
                msg);
    }
    
    
    private AgentConnectionTestHandler createAgentConnectionTestHandler(
            AgentConnectionTestMessage msg) {
        return new AgentConnectionTestHandler(
                apiClient,
                agentId,
                msg);
    }
    
    
    private AgentRestartHandler createAgentRestartHandler() {
        return new AgentRestartHandler(agentControl);
    }
    
    
    private AgentShutdownHandler createAgentShutdownHandler() {
        return new AgentShutdownHandler(agentControl);
    }
    
    
    private PropertyCookieMismatchHandler createPropertyCookieMismatchHandler() {
        return new PropertyCookieMismatchHandler(
                agentId,
                agentVersion,
                properties,
                apiClient
                );
    }
    
    
    private CommandStateChangeHandler createCommandStateChangeHandler(
            CommandStateChangeMessage msg) {
        return new CommandStateChangeHandler(
                commandStateMachineService,
                msg);
    }
    
    
    private CommandLogStreamingModeHandler createCommandLogStreamingModeHandler(
            CommandLogStreamingModeMessage msg) {
        return new CommandLogStreamingModeHandler(
                commandStateMachineService,
                msg);
    }
    
    
    private UnknownAgentMessageHandler createUnknownAgentMessageHandler(
            UnknownAgentMessage msg) {
        return new UnknownAgentMessageHandler(msg);
    }
    
    
    private UnexpectedAgentMessageHandler createUnexpectedAgentMessageHandler(
            AgentMessage msg) {
        return new UnexpectedAgentMessageHandler(msg);
    }
}
