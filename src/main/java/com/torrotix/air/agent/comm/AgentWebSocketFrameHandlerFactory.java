/*
 * Holds the collaborators that AgentWebSocketFrameHandler needs and builds a new handler with them
 * on every create call.
 */
package com.torrotix.air.agent.comm;

import com.torrotix.air.agent.comm.handler.AgentMessageHandlerFactory;
import com.torrotix.air.agent.comm.test.WebSocketConfigTestVerifyIdLookup;
import com.torrotix.air.plugin_command.runtime.AutomationPluginRuntime;

import java.util.Objects;
import java.util.concurrent.Executor;

public class AgentWebSocketFrameHandlerFactory {
    private final Executor commPool;
    private final WebSocketFrameFactory wsfFactory;
    private final AgentMessageHandlerFactory agentMessageHandlerFactory;
    private final WebSocketConfigTestVerifyIdLookup verifyIdLookup;
    private final AutomationPluginRuntime pluginRuntime;
    private final PluginPurgeWorkerFactory pluginPurgeWorkerFactory;
    
    /**
     * @param commPool comm thread pool, also used to run message handlers.
     * @param wsfFactory WSF factory.
     * @param agentMessageHandlerFactory message handler factory.
     * @param verifyIdLookup verify id lookup.
     */
    public AgentWebSocketFrameHandlerFactory(Executor commPool,
            WebSocketFrameFactory wsfFactory,
            AgentMessageHandlerFactory agentMessageHandlerFactory,
            WebSocketConfigTestVerifyIdLookup verifyIdLookup,
            AutomationPluginRuntime pluginRuntime,
            PluginPurgeWorkerFactory pluginPurgeWorkerFactory) {
        // Every argument is checked with requireNonNull, so a factory can never produce a handler
        // with a missing collaborator.
        this.commPool = Objects.requireNonNull(commPool);
        this.wsfFactory = Objects.requireNonNull(wsfFactory);
        this.agentMessageHandlerFactory = Objects.requireNonNull(agentMessageHandlerFactory);
        this.verifyIdLookup = Objects.requireNonNull(verifyIdLookup);
        this.pluginRuntime = Objects.requireNonNull(pluginRuntime);
        this.pluginPurgeWorkerFactory = Objects.requireNonNull(pluginPurgeWorkerFactory);
    }
    
    /**
     * Each call returns a new handler with its own initialized and channelInsecure flags,
     * first-message promise and cached send and receive helpers. The executor, the factories, the
     * verify id lookup and the plugin runtime are the same instances for all handlers.
     */
    public AgentWebSocketFrameHandler create() {
        return new AgentWebSocketFrameHandler(
                commPool, wsfFactory, agentMessageHandlerFactory, verifyIdLookup, pluginRuntime,
                pluginPurgeWorkerFactory);
    }
}
