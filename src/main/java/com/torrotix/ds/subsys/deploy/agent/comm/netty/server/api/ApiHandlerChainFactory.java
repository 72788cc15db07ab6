/*
 * Builds the Netty handler lists for each agent-communication HTTP API endpoint. Every create
 * method returns a new two-element list: the first handler limits the request, and the second is
 * the endpoint handler built from the collaborators the constructor stored. The limit is either an
 * HttpObjectAggregator, which merges the request into one full message up to a byte cap, or a
 * ReadTimeoutHandler for log uploads, which stream their body. New handler instances are made on
 * every call, so per-request state such as a command id is never shared between channels.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api;

import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.IOOperator;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.plugin.automation.AutomationPluginFactory;
import com.torrotix.ds.plugin.source.SourceConfigPluginFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.cmd.AgentCommandManager;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.ServerTimeouts;
import com.torrotix.ds.subsys.deploy.logs.AgentLogFileService;
import com.torrotix.ds.subsys.deploy.relay.RelayFactory;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.util.CryptStringUtilWrapper;
import com.torrotix.ds.util.file.FileFactory;
import com.torrotix.security.persistence.ResourceRoleFactory;
import com.torrotix.security.persistence.ResourceTypeFactory;
import com.torrotix.security.persistence.TeamFactory;

import io.netty.channel.ChannelHandler;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class ApiHandlerChainFactory {

    private static final int KILOBYTE = 1024;
    /**
     * 1024 * 1024 = 1,048,576 bytes, so the 4 * MEGABYTE cap used for command outcomes is
     * 4,194,304 bytes.
     */
    private static final int MEGABYTE = KILOBYTE * KILOBYTE;

    private final AgentCommandFactory agentCommandFactory;
    private final DBOperator dbOperator;
    private final IOOperator ioOperator;
    private final AutomationPluginFactory automationPluginFactory;
    private final SourceConfigPluginFactory sourceConfigPluginFactory;
    private final DeployRuntimeFactory deployRuntimeFactory;
    private final AgentCommandManager agentCommandManager;
    private final AgentFactory agentFactory;
    private final TeamFactory teamFactory;
    private final ResourceTypeFactory resourceTypeFactory;
    private final ResourceRoleFactory resourceRoleFactory;
    private final AgentLogFileService agentLogFileService;
    private final ProtocolSerializer serializer;
    private final FileFactory fileFactory;
    private final RelayFactory relayFactory;
    /**
     * Only the agent-properties handler receives this flag; no other chain reads it.
     */
    private final boolean propNamesCaseSensitive;
    
    public ApiHandlerChainFactory(
            AgentCommandFactory agentCommandFactory,
            DBOperator dbOperator,
            IOOperator ioOperator,
            AutomationPluginFactory automationPluginFactory,
            SourceConfigPluginFactory sourceConfigPluginFactory,
            AgentCommandManager agentCommandManager,
            DeployRuntimeFactory deployRuntimeFactory,
            AgentFactory agentFactory,
            TeamFactory teamFactory,
            ResourceTypeFactory resourceTypeFactory,
            ResourceRoleFactory resourceRoleFactory,
            AgentLogFileService agentLogFileService,
            ProtocolSerializer serializer, 
            FileFactory fileFactory,
            RelayFactory relayFactory,
            boolean propNamesCaseSensitive) {

        // Each reference argument is null-checked here, so a missing dependency fails construction
        // with a NullPointerException instead of failing later inside a request handler.
        this.agentCommandFactory = Objects.requireNonNull(agentCommandFactory);
        this.dbOperator = Objects.requireNonNull(dbOperator);
        this.ioOperator = Objects.requireNonNull(ioOperator);
        this.automationPluginFactory = Objects.requireNonNull(automationPluginFactory);
        this.sourceConfigPluginFactory = Objects.requireNonNull(sourceConfigPluginFactory);
        this.agentCommandManager = Objects.requireNonNull(agentCommandManager);
        this.deployRuntimeFactory = Objects.requireNonNull(deployRuntimeFactory);
        this.agentFactory = Objects.requireNonNull(agentFactory);
        this.teamFactory = Objects.requireNonNull(teamFactory);
        this.resourceTypeFactory = Objects.requireNonNull(resourceTypeFactory);
        this.resourceRoleFactory = Objects.requireNonNull(resourceRoleFactory);
        this.agentLogFileService = Objects.requireNonNull(agentLogFileService);
        this.serializer = Objects.requireNonNull(serializer);
        this.fileFactory = Objects.requireNonNull(fileFactory);
        this.relayFactory = Objects.requireNonNull(relayFactory);
        // A primitive boolean, so there is nothing to null-check.
        this.propNamesCaseSensitive = propNamesCaseSensitive;
    }

    /**
     * The aggregator precedes the API handler so the handler sees one complete request; bodies
     * over 4 * 1024 = 4096 bytes are rejected by the aggregator before the handler runs.
     */
    public List<ChannelHandler> createGetCommandsHandlerChain() {
        return Arrays.<ChannelHandler> asList(
                        new HttpObjectAggregator(4 * KILOBYTE),
                        new GetCommandsApiHandler(agentCommandFactory, dbOperator, serializer));
    }

    /**
     * The command id is fixed into this handler instance, so the returned list serves exactly one
     * request for that command.
     */
    public List<ChannelHandler> createGetCommandHandlerChain(final UUID commandId) {
        return Arrays.<ChannelHandler> asList(
                        new HttpObjectAggregator(4 * KILOBYTE),
                        new GetCommandApiHandler(agentCommandFactory, dbOperator, serializer, commandId));
    }

    /**
     * Only this chain and the outcome chain pass a command id along with command-state
     * collaborators; this one also gets the AgentCommandManager.
     */
    public List<ChannelHandler> createSetCommandStateHandlerChain(final UUID commandId) {
        return Arrays.<ChannelHandler> asList(
                new HttpObjectAggregator(4 * KILOBYTE),
                new SetCommandStateApiHandler(agentCommandFactory, dbOperator, agentCommandManager, serializer, commandId));
    }

    /**
     * Same 4096-byte cap as the other command chains, with the command id bound per call.
     */
    public List<ChannelHandler> createSetLogStreamingModeHandlerChain(final UUID commandId) {
        return Arrays.<ChannelHandler> asList(
                new HttpObjectAggregator(4 * KILOBYTE),
                new SetLogStreamingModeApiHandler(agentCommandFactory, dbOperator, serializer, commandId));
    }

    /**
     * Properties payloads get 64 * 1024 = 65,536 bytes, sixteen times the small-endpoint cap.
     * UserLookupWrapper.INSTANCE is passed as a shared singleton rather than a constructor
     * dependency.
     */
    public List<ChannelHandler> createSetAgentPropertiesHandlerChain() {
        return Arrays.<ChannelHandler> asList(
                new HttpObjectAggregator(64 * KILOBYTE),
                new SetAgentPropertiesApiHandler(dbOperator, agentFactory, teamFactory, resourceTypeFactory, resourceRoleFactory, UserLookupWrapper.INSTANCE, serializer,
                        propNamesCaseSensitive));
    }

    /**
     * The plugin list is served using both automation and source-config plugin factories; the
     * request itself is capped at 4096 bytes.
     */
    public List<ChannelHandler> createGetPluginListHandlerChain() {
        return Arrays.<ChannelHandler> asList(
                        new HttpObjectAggregator(4 * KILOBYTE),
                        new GetPluginListApiHandler(agentFactory, automationPluginFactory, sourceConfigPluginFactory, dbOperator, serializer));
    }

    /**
     * Same 4096-byte cap; only agent and database collaborators are needed.
     */
    public List<ChannelHandler> createSetPluginListVersionHandlerChain() {
        return Arrays.<ChannelHandler> asList(
                        new HttpObjectAggregator(4 * KILOBYTE),
                        new SetPluginListVersionApiHandler(agentFactory, dbOperator, serializer));
    }

    /**
     * Test-result bodies are capped at 8 * 1024 = 8192 bytes.
     */
    public List<ChannelHandler> createSetCommTestResultHandlerChain() {
        return Arrays.<ChannelHandler> asList(
                new HttpObjectAggregator(8 * KILOBYTE),
                new SetCommTestResultApiHandler(dbOperator, agentFactory, UserLookupWrapper.INSTANCE, serializer));
    }

    /**
     * Relay counterpart of the agent comm-test chain, using the RelayFactory instead of the
     * AgentFactory and the same 8192-byte cap.
     */
    public List<ChannelHandler> createSetRelayCommTestResultHandlerChain() {
        return Arrays.<ChannelHandler> asList(
                new HttpObjectAggregator(8 * KILOBYTE),
                new SetRelayCommTestResultApiHandler(dbOperator, relayFactory, UserLookupWrapper.INSTANCE, serializer));
    }

    /**
     * The largest aggregated body in this factory: 4 * MEGABYTE = 4,194,304 bytes.
     * CryptStringUtilWrapper.INSTANCE is supplied as a singleton like UserLookupWrapper elsewhere.
     */
    public List<ChannelHandler> createSetCommandOutcomeHandlerChain(final UUID commandId) {
        return Arrays.<ChannelHandler> asList(
            new HttpObjectAggregator(4 * MEGABYTE),
            new SetCommandOutcomeApiHandler(agentCommandFactory, dbOperator, deployRuntimeFactory,
                    automationPluginFactory, serializer, commandId, CryptStringUtilWrapper.INSTANCE));
    }

    /**
     * There is no aggregator here, so the log body reaches the handler as separate HTTP content
     * pieces with no size cap from this chain. The ReadTimeoutHandler instead raises a
     * ReadTimeoutException and closes the channel when no data arrives within the period. The
     * period is read from ServerTimeouts on every call, so a chain uses the value current when it
     * is built.
     */
    public List<ChannelHandler> createSetCommandLogHandlerChain(final UUID commandId) {
        return Arrays.<ChannelHandler> asList(
            new ReadTimeoutHandler(ServerTimeouts.getLogUploadReadMillis(), TimeUnit.MILLISECONDS),
            new SetCommandLogApiHandler(agentCommandFactory, dbOperator, ioOperator, serializer, agentLogFileService, fileFactory, commandId));
    }

    /**
     * Streams an agent log the same way as command logs, bounded only by the read timeout; the
     * handler is keyed by the agent factory rather than a command id.
     */
    public List<ChannelHandler> createSetAgentLogHandlerChain() {
        return Arrays.<ChannelHandler> asList(
                new ReadTimeoutHandler(ServerTimeouts.getLogUploadReadMillis(), TimeUnit.MILLISECONDS),
                new SetAgentLogApiHandler(agentFactory, dbOperator, ioOperator, serializer, agentLogFileService, fileFactory));
    }

    /**
     * Relay version of the streamed log upload, with the same timeout and file collaborators.
     */
    public List<ChannelHandler> createSetRelayLogHandlerChain() {
        return Arrays.<ChannelHandler> asList(
                new ReadTimeoutHandler(ServerTimeouts.getLogUploadReadMillis(), TimeUnit.MILLISECONDS),
                new SetRelayLogApiHandler(relayFactory, dbOperator, ioOperator, serializer, agentLogFileService, fileFactory));
    }
    
    /**
     * Server-configuration checks are capped at 8192 bytes and need only the database operator and
     * serializer.
     */
    public List<ChannelHandler> createGetValidServerHandlerChain() {
        return Arrays.<ChannelHandler> asList(
                new HttpObjectAggregator(8 * KILOBYTE),
                new VerifyServerConfigApiHandler(dbOperator, serializer));
    }
}
